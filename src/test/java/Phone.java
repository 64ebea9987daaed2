import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

/**
 * Plays the user's part: MicroEmulator runs the MIDlet headless, with record stores in memory, and
 * the helpers pick rows and commands on its screens. The push registry is MicroEmulator's own,
 * which refuses every alarm, unless a test sets accept; it records the time it was asked for.
 */
class Phone extends PushRegistryImpl {
    static final long HOUR = 3600L;
    static final long DAY = 86400L;
    static final Phone push = new Phone();
    static start app;
    boolean accept;
    long alarmMillis;

    public long registerAlarm(final String midlet, final long time) throws ClassNotFoundException, ConnectionNotFoundException {
        this.alarmMillis = time;
        if (this.accept) {
            return 0L;
        }
        return super.registerAlarm(midlet, time);
    }

    /** A first start: no saved alarms, no marker, the emulator's push registry. */
    static start fresh() {
        deleteStore("PRO");
        deleteStore("a");
        push.accept = false;
        push.alarmMillis = 0L;
        return launch();
    }

    /** Starts the MIDlet the way the emulator does, over the record stores as they are. */
    static start launch() {
        if (app == null) {
            ImplFactory.register(PushRegistryDelegate.class, push);
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "start"});
        }
        else {
            app.scheduleTimer(0, 0);
        }
        MIDletBridge.setThreadMIDletContext(null);
        app = new start();
        try {
            MIDletBridge.getMIDletAccess(app).startApp();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return app;
    }

    /** Closes the store if it is open, as the end of the phone's process would, then deletes it. */
    static void deleteStore(final String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
    }

    /** The screen on show once the emulator's event queue has caught up. */
    static Displayable screen() {
        final CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(2, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {}
        return app.display.getCurrent();
    }

    static boolean exited() {
        return MIDletBridge.getMIDletContext(app) == null;
    }

    static void pick(final List list, final String row) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                app.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + list.getTitle());
    }

    /** Adds an alarm through the menu and the form, with the form's options as they start. */
    static void add(final String type, final String name, final long seconds, final int... days) {
        form(type, name, seconds, days);
        app.commandAction(app.okCommand, app.newAlarmForm);
    }

    /** Opens the form and fills it in, without OK. */
    static void form(final String type, final String name, final long seconds, final int... days) {
        pick(app.mainList, "Добавить будильник");
        pick(app.typeList, type);
        app.dateField.setDate(new Date(seconds * 1000L));
        app.nameField.setString(name);
        for (int i = 0; i < days.length; ++i) {
            app.weekdayChoice.setSelectedIndex(days[i], true);
        }
    }

    /** The Monday-first index of the day that holds the given second. */
    static int weekday(final long seconds) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(seconds * 1000L));
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
