package app.model;

public class ThreadGroup {
}
