package sms.nasems;

/**
 * The app's shared state and helpers: every screen reads the selected child, the account and the
 * flags from here, and calls the view, text, date, storage and server helpers below.
 */
public class NasemsUtils {

    // ---- app-wide state and flags ----


    // ---- view, text and date helpers ----


    // ---- saved state ----


    // ---- server, request queue and sync ----


    // ---- notifications ----

}
