/*
 * Declares a class with no members that does not implement Filter.
 */
package nnk.msgsrv.server.filter;

public class ReloadFilter   {
	 
}
