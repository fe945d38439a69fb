/*
 * Plain holder for one FICS login's username and password, stored in public mutable fields.
 */
package eu.ixnoria.tjesgameschess.fics;

public class FICSAccount
{
	public String username;
	public String password;
}
