package app.model;

public class Checkpoint {
}
