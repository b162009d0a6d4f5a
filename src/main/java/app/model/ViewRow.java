package app.model;

public class ViewRow {
}
