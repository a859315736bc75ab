package com.wellato.steel.utils;

// Some really basic stuff just for error handling.

public class ParseException extends RuntimeException {
	 public String response;  // holds the response, if any

     /**
      * Package-private, so only this package can throw it; no exception message is set, only
      * response.
      */
     ParseException(String respString) {
             response = respString;
     }
}
