/*
 * Plain field holder with package access; Sput.map is one, and tests read its sName.
 */
package ixsavio.pog;

/**
 * One map to load: the file it is saved to, its URL, and the markers and prefix that find the
 * image link in a page.
 */
public class MAP {
    String sName, sURL, sStart, sEnd, sBegin;
}
