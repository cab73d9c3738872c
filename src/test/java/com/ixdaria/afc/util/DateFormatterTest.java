package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateFormatterTest
{
	@Test
	void parsesPatternsAndDigitDatesAndRefusesWhatDoesNotMatch()
	{
		TimeZone utc = TimeZone.getTimeZone("UTC");
		assertEquals(86400000L, DateFormatter.parse("1970-01-02", "yyyy-MM-dd", Locale.US, utc).getTime());
		assertEquals(DateFormatter.parse("2012-03-04-05-06-07", "yyyy-MM-dd-HH-mm-ss"), DateFormatter.toDate(20120304050607L));
		assertThrows(IllegalArgumentException.class, () -> DateFormatter.parse("2012-13-40", "yyyy-MM-dd"));
	}
}
