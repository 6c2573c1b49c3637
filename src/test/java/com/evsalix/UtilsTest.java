package com.evsalix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void blankStringIsNotValid() {
        assertFalse(Utils.isValidString(null));
        assertFalse(Utils.isValidString(""));
        assertFalse(Utils.isValidString(" \t "));
        assertTrue(Utils.isValidString(" a "));
    }
}
