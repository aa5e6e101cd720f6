package nz.co.meldavia.android.test;

/**
 * Annotation to indicate that a private or protected member is visible for
 * testing.
 * 
 * By default, private or protected members are not visible for testing
 * and vice-versa. This annotation here can be used to change the visibility
 * if needed.
 * 
 * An example of use would be: Dialogs management are usually private, but for
 * testing they need to be accessible (default). Marking them as
 * {@code @VisibleForTesting} provides a better semantical information about them
 * over plain comments.
 */
public @interface VisibleForTesting {
}
