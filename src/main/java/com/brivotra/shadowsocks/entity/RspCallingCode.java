/*
 * Parses the countries offered for phone entry; each Country exposes its name and calling code
 * through getters only.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The countries a phone number may belong to.
 */
public class RspCallingCode extends RspBase {
    public List<Country> countries;

    public static class Country implements Serializable {
        private String country_name;
        /**
         * As shown before the number, e.g. "+86".
         */
        private String calling_code;

        public String getCountry_name() {
            return country_name;
        }

        public String getCalling_code() {
            return calling_code;
        }
    }
}
