package app.dialogs;

/**
 * The type of MainActivity's sessionInfo field. Nothing in the tree reads or writes that field,
 * so no member of this class is known.
 */
public final class SessionInfo {
}
