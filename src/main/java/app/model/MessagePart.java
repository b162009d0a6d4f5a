package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a questionnaire: its id, its text, its kind (0 written answer, 1 one choice,
 * 2 several choices), the written answer, the options and which options are chosen.
 */
public class MessagePart {
    public String body = "";
    public String address = "";
    public int kind = 0;
    public String label = "";
    public List<String> attachments = new ArrayList<>();
    public List<Boolean> flags = new ArrayList<>();
}
