/*
 * Holds one snapshot of storage figures as long values, plus a map from String keys to backup
 * sizes. A total space of 0 marks an unusable snapshot. invalid() builds that all-zero instance
 * and isValid() tests for it, so callers can hand back a placeholder instead of null.
 */
package it.ixdevex.cloud.domain;

import java.util.HashMap;
import java.util.Map;

public class StorageInfo {
	
	private long totalSpace;
	private long availableSpace;
	private long cloudAreaSize;
	private long backupAreaSize;
	/**
	 * Kept exactly as passed in, with no copy. The getter returns this same map, so a caller's
	 * changes to it show through here.
	 */
	private Map<String, Long> backupSizes;
	private long trashAreaSize;
	
	
	public StorageInfo(long totalSpace, long availableSpace,
			long cloudAreaSize, long backupAreaSize, Map<String, Long> backupSizes, long trashAreaSize) {
		this.totalSpace = totalSpace;
		this.availableSpace = availableSpace;
		this.cloudAreaSize = cloudAreaSize;
		this.backupAreaSize = backupAreaSize;
		this.backupSizes = backupSizes;
		this.trashAreaSize = trashAreaSize;
	}

	public long getTotalSpace() {
		return totalSpace;
	}
	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}
	public long getAvailableSpace() {
		return availableSpace;
	}
	public void setAvailableSpace(long availableSpace) {
		this.availableSpace = availableSpace;
	}
	public long getCloudAreaSize() {
		return cloudAreaSize;
	}
	public void setCloudAreaSize(long cloudAreaSize) {
		this.cloudAreaSize = cloudAreaSize;
	}
	public long getBackupAreaSize() {
		return backupAreaSize;
	}
	public void setBackupAreaSize(long backupAreaSize) {
		this.backupAreaSize = backupAreaSize;
	}
	public Map<String, Long> getBackupSizes() {
		return backupSizes;
	}
	public long getTrashAreaSize() {
		return trashAreaSize;
	}
	public void setBackupSizes(Map<String, Long> backupSizes) {
		this.backupSizes = backupSizes;
	}
	
	/**
	 * Only totalSpace is checked. Any positive total counts as valid, and a total of 0 or below is
	 * invalid whatever the other fields hold.
	 */
	public boolean isValid() {
		return totalSpace > 0;
	}
	
	public static StorageInfo invalid() {
		// Passes a new empty HashMap instead of null, so getBackupSizes() on the placeholder can
		// be iterated without a null check.
		return new StorageInfo(0,0,0,0, new HashMap<String, Long>(), 0);
	}

	@Override
	public String toString() {
		// trashAreaSize is left out of this text.
		return "StorageInfo [totalSpace=" + totalSpace + ", availableSpace="
				+ availableSpace + ", cloudAreaSize=" + cloudAreaSize
				+ ", backupAreaSize=" + backupAreaSize + ", backupSizes="
				+ backupSizes + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR-ing its high 32 bits into its low 32. Only the same
		// four fields that equals compares take part.
		result = prime * result + (int) (availableSpace ^ (availableSpace >>> 32));
		result = prime * result + (int) (backupAreaSize ^ (backupAreaSize >>> 32));
		result = prime * result + (int) (cloudAreaSize ^ (cloudAreaSize >>> 32));
		result = prime * result + (int) (totalSpace ^ (totalSpace >>> 32));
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
		StorageInfo other = (StorageInfo) obj;
		// Equality looks only at availableSpace, backupAreaSize, cloudAreaSize and totalSpace. Two
		// snapshots that differ only in backupSizes or trashAreaSize compare equal.
		if (availableSpace != other.availableSpace)
			return false;
		if (backupAreaSize != other.backupAreaSize)
			return false;
		if (cloudAreaSize != other.cloudAreaSize)
			return false;
		if (totalSpace != other.totalSpace)
			return false;
		return true;
	}

}
