package it.ixdevex.cloud.activities;

/**
 * Contract for views that can move their browsing position to the parent folder.
 */
public interface BrowseBack {	
	/**
	 * Navigates to the parent folder
	 */
	boolean navigateBack();

}
