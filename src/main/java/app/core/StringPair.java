/*
 * Pairs a string key with a string value in final fields; either one may be null.
 */
package app.core;

/**
 * Immutable class to hold a String Key with a String Value
 * 
 */


public class StringPair {
  public final String key;
  public final String value;
	
  public StringPair(String key, String value){
	  this.key=key;
	  this.value=value;
  }
}
