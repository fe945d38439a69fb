/*
 * Plain holder of three public fields, with no behaviour of its own.
 */
package eu.ixnoria.tjesgameschess;

public class TablebasesEntry {
	
	public String s;
	
	public int steps;
	
	public long m;

}
