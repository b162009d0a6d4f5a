package app.model;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import sms.nasems.NasemsUtils;
import sms.nasems.R;

public class CurrencyEditText extends androidx.appcompat.widget.AppCompatEditText
{
	/**
	 * Shared suffix used as the hint, as inserted text and as the watcher's suffix.
	 */
	public static String hintText = " Kč";
	/**
	 * Each view gets its own watcher, but it captures hintText as it stood when the view was
	 * created.
	 */
	public MoneyTextWatcher watcher = new MoneyTextWatcher(this, hintText);

	public CurrencyEditText(Context context) {
		this(context, null);
	}

	public CurrencyEditText(Context context,  AttributeSet attrs) {
		this(context, attrs, R.attr.editTextStyle);
	}

	public CurrencyEditText(Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setHint(hintText);
		// Only digits and both decimal separators can be typed; the 15-character limit includes
		// the suffix.
		setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		InputFilter[] filters = new InputFilter[] {new InputFilter.LengthFilter(15)};
		setFilters(filters);
	}

	/**
	 * Inserts the currency suffix as text when focused and empty,
	 * and removes it again when focus is lost and nothing else was typed.
	 *
	 * @param add whether we gained focus
	 */
	public final void updateHint(boolean add) {
		// When focus is lost and only the suffix remains, the text is cleared back to empty.
		String value = "";
		if (add) {
			if (!getText().toString().isEmpty()) {
				return;
			}
			value = hintText;
		} else {
			if (!getText().toString().equals(hintText)) {
				return;
			}
		}
		setText(value);
	}

	/**
	 * Handles focus changes and toggles automatic formatting.
	 *
	 * @param hasFocus whether focus was gained
	 * @param direction focus direction
	 * @param previouslyFocusedRect previously focused rect
	 */
	@Override
	public void onFocusChanged(boolean hasFocus, int direction,  Rect previouslyFocusedRect) {
		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
		if (hasFocus) {
			// The watcher is attached only while focused so the text set by updateHint on blur is
			// not reformatted.
			addTextChangedListener(watcher);
		} else {
			removeTextChangedListener(watcher);
		}
		// Runs after the listener is added, so the suffix inserted on focus passes through
		// afterTextChanged and is returned early.
		updateHint(hasFocus);
	}

	/**
	 * Automatically formats the currency input.
	 */
	public static class MoneyTextWatcher implements TextWatcher
	{
		public final EditText editText;
		public String suffix;
		public int previousLength = 0;

		/**
		 * Creates a new watcher with a currency suffix.
		 *
		 * @param editText target view
		 * @param suffix suffix text
		 */
		public MoneyTextWatcher( EditText editText,  String suffix) {
			this.editText = editText;
			this.suffix = suffix;
		}

		/**
		 * Formats a numeric value to a currency string.
		 *
		 * @param value numeric value
		 * @param input cleaned user input the value was parsed from
		 * @return formatted string
		 */
		public final String formatValue(double value,  String input) {
			boolean wasDecimal = false;
			boolean oneDecimal = false;
			if (input.contains(".")) {
				int oldCaret = input.indexOf(".");
				int digitsAfter = input.length()-(oldCaret+1);
				// With two or more decimals the pattern forces two places, so 1.50 keeps its
				// trailing zero instead of becoming 1.5.
				if (digitsAfter > 1) {
					wasDecimal = true;
				} else if (digitsAfter == 1) {
					// A single typed decimal is kept, so 10.0 does not collapse to 10.
					oneDecimal = true;
				}
			}
			String newStr = formatNumber(value, wasDecimal ? "###.00" : (oneDecimal ? "###.0" : "###.##"));
			// Keeps a just-typed trailing dot, so 12. stays 12. instead of becoming 12.
			if (!newStr.contains(".") && input.contains(".")) {
				newStr += ".";
			}
			newStr += suffix;
			return newStr;
		}

		/**
		 * Reformats the input after text changes.
		 *
		 * @param s editable text
		 */
		public void afterTextChanged( Editable s) {
			try {
				String str = s.toString();
				NasemsUtils.logDebug("str = " + str);
				// The bare suffix is left untouched so an empty field can still show it.
				if (str.equals(suffix)) {
					return;
				}
				// A missing suffix means a backspace removed part of it; the last digit is then
				// dropped instead.
				boolean isRemoval = !str.contains(suffix);
				NasemsUtils.logDebug("beforelength = " + previousLength);
				String rawInput = str.replaceAll("[^\\d.,]", "");
				String userInput = rawInput.replace(",", ".");
				if (isRemoval && userInput.length() > 0) {
					if (str.length() < previousLength) {
						userInput = userInput.substring(0, userInput.length()-1);
					}
				}
				if (userInput.contains(".")) {
					int oldCaret = userInput.indexOf(".");
					if (userInput.length() > oldCaret) {
						String decimals = userInput.substring(oldCaret+1);
						if (decimals.length() > 2) {
							// Cuts the decimals back to two; for example 3.456 becomes 3.45.
							userInput = userInput.substring(0, userInput.length()-(decimals.length()-2));
						}
					}
				}
				NasemsUtils.logDebug("cleanString = " + userInput);
				double cleanDouble = NasemsUtils.parseDoubleSafe(userInput);
				NasemsUtils.logDebug("cleandouble = " + cleanDouble);
				// Text shorter than the suffix is rebuilt and the caret placed at the suffix
				// length.
				if (str.length() < suffix.length()) {
					String formatted = formatValue(cleanDouble, userInput);
					if (rawInput.contains(",")) {
						formatted = formatted.replace(".", ",");
					}
					editText.setText(formatted);
					editText.setSelection(suffix.length());
					return;
				}
				String formatted = formatValue(cleanDouble, userInput);
				if (rawInput.contains(",")) {
					formatted = formatted.replace(".", ",");
				}
				NasemsUtils.logDebug("formattedString = " + formatted);
				int oldCaret = editText.getSelectionStart();
				NasemsUtils.logDebug("selection = " + oldCaret);
				// The listener is removed while setting text so this method is not re-entered.
				editText.removeTextChangedListener(this);
				editText.setText(formatted);
				try {
					int suffixLength = formatted.length()-oldCaret;
					// Keeps the caret from landing inside the suffix by moving it to just before
					// it.
					if (suffixLength < suffix.length()) {
						oldCaret = formatted.length()-suffix.length();
						NasemsUtils.logDebug("selection changed = " + oldCaret);
					}
					editText.setSelection(oldCaret);
				} catch( Exception ex) {
					NasemsUtils.logDebug("error = " + ex.getMessage());
				}
				editText.addTextChangedListener(this);
			} catch( Exception e) {
			}
		}

		/**
		 * Formats a number using the specified decimal pattern.
		 *
		 * @param number numeric value
		 * @param decimalPattern pattern string
		 * @return formatted number string
		 */
		public final String formatNumber( Number number,  String decimalPattern) {
			// The decimal separator is forced to a dot; commas are restored by the caller when the
			// user typed one.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMAN);
			symbols.setDecimalSeparator('.');
			DecimalFormat formatter = new DecimalFormat(decimalPattern, symbols);
			return formatter.format(number);
		}

		/**
		 * Stores the previous length before a change.
		 *
		 * @param s original text
		 * @param start start index
		 * @param count replaced length
		 * @param after new length
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Records the length before each edit so afterTextChanged can tell a deletion.
			previousLength = s.length();
		}

		/**
		 * Hook for text changed events.
		 *
		 * @param s current text
		 * @param start start index
		 * @param before old length
		 * @param count new length
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
