package common;

/**
 * Kind of a client user ID; IDsProvider stores the constant's name and reads it back with valueOf.
 */
public enum IdType {
    NULL,
    UUID,
    GAID,
}
