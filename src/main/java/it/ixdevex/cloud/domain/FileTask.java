/*
 * Tracks one file in a transfer queue, with its status and progress counters for percentage, total
 * bytes and transferred bytes. Tasks are created singly or in bulk and updated in place as the
 * transfer runs. They are converted to and from JSON, with the file itself serialised by File2JSON
 * through the given FileSystemFactory. Equality covers every field, so the same file at different
 * progress compares unequal.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.FileSystemFactory;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTask {
	
	private final File file;
	private TaskStatus status;
	/**
	 * Counters start at zero, and the setters accept any value without range checks.
	 */
	private int completedPercentage = 0;
	private long totalBytes = 0;
	private long transferredBytes = 0;

	public FileTask(File file, TaskStatus status) {
		this.file = file;
		this.status = status;
	}
	
	public File file() {
		return file;
	}
	
	public TaskStatus status() {
		return status;
	}
	
	public FileTask setStatus(TaskStatus status) {
		this.status = status;
		return this;
	}
	
	public static FileTask from(File file, TaskStatus status) {
		return new FileTask(file, status);
	}
	
	/**
	 * Keeps the input order and gives every task the same status.
	 */
	public static List<FileTask> from(List<? extends File> files, TaskStatus status) {
		ArrayList<FileTask> list = new ArrayList<>();
		for (File file : files) 
			list.add(from(file, status));
		return list;
	}

	public static FileTask pending(File f) {
		return from(f, TaskStatus.Pending);
	}


	public int getCompletedPercentage() {
		return completedPercentage;
	}

	public void setCompletedPercentage(int completedPercentage) {
		this.completedPercentage = completedPercentage;
	}

	public long totalBytes() {
		return totalBytes;
	}
	
	public long transferredBytes() {
		return transferredBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
	}

	public JSONObject toJSON(FileSystemFactory fileSystemFactory) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("file", new File2JSON(fileSystemFactory).toJSON(file));
		// from reads this back with TaskStatus.valueOf, so the stored text must be the constant's
		// name.
		json.put("status", status);
		json.put("completedPercentage", completedPercentage);
		json.put("totalBytes", totalBytes);
		json.put("transferredBytes", transferredBytes);
		return json;
	}

	/**
	 * Each key is read with a throwing getter, so a missing or mistyped field raises JSONException
	 * instead of defaulting.
	 */
	public static FileTask from(JSONObject json, FileSystemFactory fileSystemFactory) throws JSONException {
		File file = new File2JSON(fileSystemFactory).from(json.getJSONObject("file"));
		TaskStatus status = TaskStatus.valueOf(json.getString("status"));
		FileTask task = new FileTask(file, status);
		task.completedPercentage = json.getInt("completedPercentage");
		task.totalBytes = json.getLong("totalBytes");
		task.transferredBytes = json.getLong("transferredBytes");
		return task;
	}

	@Override
	public String toString() {
		return "FileTask [file=" + file + ", status=" + status
				+ ", completedPercentage=" + completedPercentage
				+ ", totalBytes=" + totalBytes + ", transferredBytes="
				+ transferredBytes + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + completedPercentage;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((status != null) ? status.hashCode() : 0);
		result = prime * result + (int) (totalBytes ^ (totalBytes >>> 32));
		result = prime * result + (int) (transferredBytes ^ (transferredBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileTask other = (FileTask) obj;
		if (completedPercentage != other.completedPercentage)
			return false;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		// Enum constants compare by identity.
		if (status != other.status)
			return false;
		if (totalBytes != other.totalBytes)
			return false;
		if (transferredBytes != other.transferredBytes)
			return false;
		return true;
	}
	
}
