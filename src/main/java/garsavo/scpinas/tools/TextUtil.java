package garsavo.scpinas.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TextUtil {

    /**
     * True only for a real calendar date written exactly as yyyy-MM-dd. Null or blank is false.
     */
    public static boolean isDateValid(String date) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setLenient(false);
        try {
            sdf.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
