package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.R;

/**
 * Each type has a big drawable for the Icons layout and a small one for every other layout.
 */
public enum FileType {
	Folder(R.drawable.ico_folder_vista_matrice, R.drawable.ico_folder_vista_lista_48x48),
	Unknown(R.drawable.icone_matrice_file_sconosciuto, R.drawable.icone_lista_file_sconosciuto_48x48),
	Archive(R.drawable.icone_matrice_zip, R.drawable.icone_lista__zip_48x48),
	Audio(R.drawable.icone_matrice_audio, R.drawable.icone_lista_audio_48x48),
	Document(R.drawable.icone_matrice_doc_generico, R.drawable.icone_lista_doc_generico_48x48),
	Word(R.drawable.icone_matrice_doc_word, R.drawable.icone_lista_doc_48x48),
	Excel(R.drawable.icone_matrice_exel, R.drawable.icone_lista_exel_48x48),
	PDF(R.drawable.icone_matrice_pdf, R.drawable.icone_lista_pdf_48x48),
	PPT(R.drawable.icone_matrice_ppt, R.drawable.icone_lista_ppt_48x48),
	Image(R.drawable.icone_matrice_formato_immagine, R.drawable.icone_lista_formato_immagine_48x48),
	Video(R.drawable.icone_matrice_video, R.drawable.icone_lista_video_48x48);
	
	private int drawableBig;
	private int drawableSmall;
	
	FileType(int drawableBig, int drawableSmall) {
		this.drawableBig = drawableBig;
		this.drawableSmall = drawableSmall;
	}

	public int drawableFor(BrowserLayout layout) {
		return layout == BrowserLayout.Icons ? drawableBig : drawableSmall;
	}

	/**
	 * Substring checks on the whole type; the first match wins, so order matters. "video/ogg"
	 * gives Audio, "image/svg+xml" gives Image, "application/x-gzip" gives Archive, and a
	 * presentationml type gives PPT before the "xml" check could make it Document. Null, empty or
	 * unmatched types give Unknown.
	 */
	public static FileType from(String contentType) {
		FileType result = Unknown;
		if (contentType == null || contentType.isEmpty()) {
			result = Unknown;
		}  else if (contentType.contains("directory")) {
			return Folder;
		} else if (contentType.contains("audio") || contentType.contains("ogg")) {
			result =  Audio;
		} else if (contentType.contains("zip") || contentType.contains("rar") || contentType.contains("tar")) {
			result =  Archive;
		} else if (contentType.contains("image")) {
			result =  Image;
		} else if (contentType.contains("video")) {
			result =  Video;
		} else if (contentType.contains("pdf")) {
			result =  PDF;
		} else if (contentType.contains("msword") || contentType.contains("ms-word") || contentType.contains("wordprocessingml")) {
			result =  Word;
		} else if (contentType.contains("ms-excel") || contentType.contains("spreadsheetml")) {
			result =  Excel;
		} else if (contentType.contains("powerpoint") || contentType.contains("presentation")) {
			result =  PPT;
		} else if (contentType.contains("text") || contentType.contains("xml")) {
			result =  Document;
		}
		return result;
	}
}
