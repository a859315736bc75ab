/*
 * Shared directory names and help address. The private constructor prevents instances.
 */
package com.wellato.steel;

public class Constants {

    public static final String STEEL_DIR = "steel";
    public static final String DOWNLOAD_DIR = "downloads";
    public static final String HELP_URL = 
    	"http://www.browser-help.example/help.html";

    private Constants() {
    }
}
