package com.pelvalia.util;

import com.pelvalia.data.layer.Layer20;

public class CurrencyUtil {

    /**
     * Simple function to get the "currency string" of the provided premium, e.g: "EUR 3.34". The
     * currency code must be an ISO currency code and can be EUR, USD, CAD, GBP, AUD, JPY
     *
     */
    public static final String getCurrencyString(Layer20.Premium p) {
        // An unlisted currency gives a null symbol, and string concatenation turns it into "null"
        // before the price.
        String sign = getCurrencySymbol(p.currency);
        return sign + p.price;
    }

    public static final String getCurrencySymbol(String currencyCode) {
      String sign = null;
      // Comparison ignores case, so "usd" matches; a null code throws, and any other code returns
      // null.
      if ("USD".equals(currencyCode.toUpperCase())) {
          sign = "USD ";
      } else if ("CAD".equals(currencyCode.toUpperCase())) {
          sign = "CAD ";
      } else if ("GBP".equals(currencyCode.toUpperCase())) {
          sign = "GBP ";
      } else if ("AUD".equals(currencyCode.toUpperCase())) {
          sign = "AUD ";
      } else if ("EUR".equals(currencyCode.toUpperCase())) {
          sign = "EUR ";
      } else if ("JPY".equals(currencyCode.toUpperCase())) {
          sign = "JPY ";
      }

      return sign;
    }

}
