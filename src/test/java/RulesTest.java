/*
 * Pins the scheduling rules the jobs rest on, using the same Phone helpers and freshly deleted
 * stores as the job tests. The checks cover the day a weekday alarm lands on and how Off undoes
 * snoozes. They also cover how minimising chooses between the push registry, the timer and
 * exiting, the cap of 100 alarms, and how formatTime returns seconds and sets timeText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on: weekday scheduling, minimising, the full list and the time
 * text.
 */
public class RulesTest {

    @Test
    public void weekdayScheduling() {
        final start app = Phone.fresh();
        final long ahead = Phone.now() + Phone.HOUR;
        final long behind = Phone.now() - Phone.HOUR;
        // Sunday is the last of the seven flags.
        Phone.add("По выбранным дням", "Воскресенье", ahead, 6);
        final Calendar calendar = Calendar.getInstance();
        // triggerTimes hold seconds, so they are multiplied by 1000 for Date.
        calendar.setTime(new Date(app.triggerTimes[0] * 1000L));
        assertEquals(Calendar.SUNDAY, calendar.get(Calendar.DAY_OF_WEEK));
        // The start day counts only while its time is ahead.
        Phone.add("По выбранным дням", "Сегодня", ahead, Phone.weekday(ahead));
        assertEquals(ahead, app.triggerTimes[1]);
        Phone.add("По выбранным дням", "Прошло", behind, Phone.weekday(behind));
        // An hour behind on its own weekday rolls a full week on: the trigger becomes behind + 7 *
        // 86400.
        assertEquals(behind + 7 * Phone.DAY, app.triggerTimes[2]);
        // With no day chosen the trigger stays at its base time.
        Phone.add("По выбранным дням", "Никогда", ahead);
        assertEquals(ahead, app.triggerTimes[3]);
        // -1 marks a day not chosen.
        assertEquals(-1, app.weekdayFlags[3][Phone.weekday(ahead)]);
    }

    @Test
    public void offUndoesEverySnoozeBeforeTheNextDay() {
        final start app = Phone.fresh();
        final long due = Phone.now() - 10;
        Phone.add("По выбранным дням", "Повтор", due, Phone.weekday(due));
        // A week later the alarm is due.
        app.triggerTimes[0] = due;
        Phone.pick(app.mainList, "Свернуть");
        app.timerTask.run();
        app.commandAction(app.snoozeCommand, app.alarmForm);
        app.commandAction(app.snoozeCommand, app.alarmForm);
        // Two snoozes add 2 * 540 = 1080 seconds to the trigger.
        assertEquals(due + 2 * 540, app.triggerTimes[0]);
        app.commandAction(app.offCommand, app.alarmForm);
        assertEquals(0, app.snoozeCounts[0]);
        // Off clears the snooze count and moves the weekday alarm from its unsnoozed time to the
        // same day next week, leaving it enabled.
        assertEquals(due + 7 * Phone.DAY, app.triggerTimes[0]);
        assertTrue(app.enabledFlags[0]);
    }

    @Test
    public void minimisingChoosesTheNearestEnabledAlarm() throws Exception {
        start app = Phone.fresh();
        final long near = Phone.now() + 200;
        Phone.form("Нормальный", "Выключен", near);
        app.optionsChoice.setSelectedIndex(0, false);
        app.commandAction(app.okCommand, app.newAlarmForm);
        Phone.add("Нормальный", "Поздний", near + 2 * Phone.HOUR);
        Phone.add("Нормальный", "Ближний", near + Phone.HOUR);
        Phone.push.accept = true;
        Phone.pick(app.mainList, "Свернуть");
        // Ближний, an hour after near, is the nearest enabled alarm, since the disabled one at
        // near is skipped: the push time is (near + 3600 - 30) * 1000 ms.
        assertEquals((near + Phone.HOUR - 30) * 1000L, Phone.push.alarmMillis);
        assertTrue(Phone.exited());
        RecordStore.openRecordStore("a", false).closeRecordStore();
        // An alarm within 120 s is left to the timer, without asking the push registry.
        app = Phone.fresh();
        Phone.add("Нормальный", "Скоро", Phone.now() + 100);
        Phone.pick(app.mainList, "Свернуть");
        // alarmMillis is still 0, so registerAlarm was never called for an alarm 100 seconds away.
        assertEquals(0L, Phone.push.alarmMillis);
        assertNotNull(app.timer);
        assertFalse(Phone.exited());
        // With nothing enabled the app saves and exits.
        app = Phone.fresh();
        Phone.form("Нормальный", "Выключен", near);
        app.optionsChoice.setSelectedIndex(0, false);
        app.commandAction(app.okCommand, app.newAlarmForm);
        app.commandAction(app.backCommand, app.mainList);
        assertTrue(Phone.exited());
        // The disabled alarm was still saved, so the relaunch finds lastIndex 0.
        assertEquals(0, Phone.launch().lastIndex);
    }

    @Test
    public void fullListIgnoresAnAdd() {
        final start app = Phone.fresh();
        for (int i = 0; i < 100; ++i) {
            Phone.add("Нормальный", "N" + i, Phone.now() + Phone.DAY);
        }
        // After 100 adds, the last index is 99.
        assertEquals(99, app.lastIndex);
        Phone.add("Нормальный", "Лишний", Phone.now() + Phone.DAY);
        assertEquals(99, app.lastIndex);
        // The 101st OK changes nothing and stays on the form.
        assertSame(app.newAlarmForm, Phone.screen());
    }

    @Test
    public void formatTimeText() {
        final start app = Phone.fresh();
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, 3, 7, 5, 9);
        // formatTime returns the given date as whole seconds since the epoch.
        assertEquals(calendar.getTime().getTime() / 1000L, app.formatTime(calendar.getTime()));
        // timeText pads hour and minute to two digits, then gives day, month counted from 1, and
        // year, without padding.
        assertEquals("07:05 3-3-2026", app.timeText);
    }
}
