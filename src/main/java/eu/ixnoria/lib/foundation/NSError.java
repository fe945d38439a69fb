package eu.ixnoria.lib.foundation;

/** Error out-parameter of the file calls; callers pass null. */
public class NSError {
}
