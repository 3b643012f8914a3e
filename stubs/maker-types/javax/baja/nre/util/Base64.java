package javax.baja.nre.util;

/**
 * Stand-in for the maker's Base64 class. The program only hands this type to the runtime by
 * name, so it has no members.
 */
public class Base64
{
}
