package app.model;

public class PhotoRecord {
}
