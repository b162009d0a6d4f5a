package app.model;

public class PhoneEntry {
}
