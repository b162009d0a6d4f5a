package app.model;

public class Conversation {
}
