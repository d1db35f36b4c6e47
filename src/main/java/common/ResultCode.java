package common;

/**
 * Outcome that goes with each value the ID getters return.
 */
public enum ResultCode {
    NOT_ERR,
    NOT_INIT,
    NOT_GOT,
    INIT_ERR,
}
