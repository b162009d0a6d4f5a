package sms.nasems;

public class NasemsUtils {
}
