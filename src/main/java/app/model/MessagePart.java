package app.model;

public class MessagePart {
}
