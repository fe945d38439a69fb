package eu.ixnoria.lib.foundation;

public class NSException extends RuntimeException {
}
