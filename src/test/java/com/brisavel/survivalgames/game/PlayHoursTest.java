/*
 * Unit tests for PlayHours, which reads entries such as mon-fri 8:30-17 into weekly time windows.
 * The constructor takes the entries and a callback for each invalid one. isOpen, secondsLeft and
 * nextOpening are then asked about fixed local times built by at, and the hours helper fails the
 * test on any invalid entry.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlayHoursTest {

    // 2025-01-03 is a Friday
    private static LocalDateTime at(int day, int hour, int minute) {
        // By the existing note, day 1 is a Wednesday, 4 a Saturday, 6 a Monday, 7 a Tuesday and 10
        // the next Friday.
        return LocalDateTime.of(2025, 1, day, hour, minute);
    }

    private static PlayHours hours(String... entries) {
        return new PlayHours(List.of(entries), invalid -> {
            throw new AssertionError(invalid);
        });
    }

    @Test
    void isOpenHonoursDaysAndCrossesMidnight() {
        // The window opens Friday at 23:00 and runs to 1:00 Saturday, end excluded; Saturday 23:30
        // is closed because only Fridays open it.
        PlayHours late = hours("Fri 23-1");
        assertTrue(late.isOpen(at(3, 23, 0)));
        assertTrue(late.isOpen(at(4, 0, 59)));
        assertFalse(late.isOpen(at(4, 1, 0)));
        assertFalse(late.isOpen(at(3, 22, 59)));
        assertFalse(late.isOpen(at(4, 23, 30)));

        // Wednesday noon is open, Saturday is closed, and Monday 8:29 is a minute before the
        // start.
        PlayHours weekdays = hours("mon-fri 8:30-17");
        assertTrue(weekdays.isOpen(at(1, 12, 0)));
        assertFalse(weekdays.isOpen(at(4, 12, 0)));
        assertFalse(weekdays.isOpen(at(6, 8, 29)));

        // friday-mon wraps past Sunday, so Sunday is open and Tuesday is not; wed 6-6 spans a full
        // day, which keeps Thursday 5:59 open.
        PlayHours weekend = hours("friday-mon 10-12", "wed 6-6");
        assertTrue(weekend.isOpen(at(5, 11, 0)));
        assertFalse(weekend.isOpen(at(7, 11, 0)));
        assertTrue(weekend.isOpen(at(2, 5, 59)));

        // With no entries every time is open, and a blank entry does not restrict anything.
        assertTrue(hours().isOpen(at(1, 3, 0)));
        assertFalse(hours(" ").isRestricted());
    }

    @Test
    void invalidEntriesAreReported() {
        List<String> invalid = new ArrayList<>();
        // Rejected in turn: start hour 24, minute 75, three days, a range without an end day, a
        // two-letter day and a dot in a time. 22-24 is accepted because 24 works as an end.
        // Invalid entries are reported in input order, and only valid ones are kept.
        PlayHours hours = new PlayHours(List.of("24-2", "10:75-12", "mon-wed-fri 1-2", "mon- 1-2", "mo 1-2",
                "mon 8.30-22", "22-24"), invalid::add);
        assertEquals(List.of("24-2", "10:75-12", "mon-wed-fri 1-2", "mon- 1-2", "mo 1-2", "mon 8.30-22"), invalid);
        assertEquals(List.of("22-24"), hours.getEntries());
    }

    @Test
    void secondsLeftFollowsChainedWindows() {
        // At Wednesday 23:00, 22-24 runs to midnight and 0-2 carries on to 2:00, so 3 hours, or
        // 10800 seconds, are left.
        assertEquals(3 * 3600, hours("22-24", "0-2").secondsLeft(at(1, 23, 0)));
        // Wednesday 23:00 lies outside a Friday-only window, so nothing is left.
        assertEquals(0, hours("fri 23-1").secondsLeft(at(1, 23, 0)));
        // 0-0 covers every day, so the windows chain without end; only a lower bound of eight days
        // is asserted.
        assertTrue(hours("0-0").secondsLeft(at(1, 12, 0)) >= 8 * 24 * 3600);
        assertEquals(Integer.MAX_VALUE, hours().secondsLeft(at(1, 12, 0)));
    }

    @Test
    void nextOpeningIsTheFirstStartAfterNow() {
        PlayHours hours = hours("fri 23-1", "sun 9-10");
        // From Wednesday noon the first start is Friday 23:00; from inside that window, the next
        // is Sunday 9:00. At exactly Friday 23:00 the answer is the following Friday, so a start
        // equal to now does not count, and with no entries now itself is returned.
        assertEquals(at(3, 23, 0), hours.nextOpening(at(1, 12, 0)));
        assertEquals(at(5, 9, 0), hours.nextOpening(at(3, 23, 30)));
        assertEquals(at(10, 23, 0), hours("fri 23-1").nextOpening(at(3, 23, 0)));
        assertEquals(at(1, 12, 0), hours().nextOpening(at(1, 12, 0)));
    }
}
