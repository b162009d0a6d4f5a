package app.model;

public class MessageItem {
}
