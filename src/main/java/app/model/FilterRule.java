package app.model;

public class FilterRule {
}
