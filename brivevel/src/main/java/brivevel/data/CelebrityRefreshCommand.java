package brivevel.data;

import brivevel.CelebDataSource;
import brivevel.command.Command;

import java.util.Date;

/**
 * This performs the actual refresh of the celebrity data. It is presented as an
 * implementation of the <code>Command</code> interface so the can be queued
 * against the command engine.
 */
final class CelebrityRefreshCommand implements Command {
    /** The Celebrity we want to update. */
    private final Celebrity celebrity;

    /** This is required to talk to the source. */
    private final CelebrityManager manager;

    /**
     * Create a new command for the celebrity.
     *
     * @param newCeleb
     *            the celbrity we want to update.
     */
    CelebrityRefreshCommand(Celebrity newCeleb) {
        celebrity = newCeleb;
        manager = celebrity.getManager();
    }

    /**
     * Refresh commands are equal when they refresh the same celebrity; no other object is equal.
     */
    public boolean equals(Object other) {
        boolean result = false;

        if (other instanceof CelebrityRefreshCommand) {
            result = celebrity.equals(((CelebrityRefreshCommand) other).celebrity);
        }

        return result;
    }

    public int hashCode() {
        return celebrity.hashCode();
    }

    public int invoke(Object param) throws Exception {
        boolean repeat = ((Boolean) param).booleanValue();
        // only repeat if we have been asked to do so.

        int refreshPeriod = celebrity.getRefreshPeriod();
        int duration = 0; // If we don't repeat thenuration is irrelevant.
        // With no previous update the age equals the period, so the refresh runs at once.
        int age = refreshPeriod;

        // First test to see if this has run wihin the last update period, if so
        // it doesn't run.
        Date lastUpdate = celebrity.getLastUpdate();

        if (lastUpdate != null) {
            age = (int) ((System.currentTimeMillis() - lastUpdate.getTime()) / 1000);
        }

        // A repeating command that ran recently only waits out the rest of its period; a one-off
        // request always refreshes.
        if ((age < refreshPeriod) && repeat) {
            duration = refreshPeriod - age;
        } else {
            CelebDataSource source = manager.getDefaultDataSource();

            if (source != null) {
                source.updateCelebrity(celebrity);
            }

            duration = refreshPeriod;
        }

        // Returning 0 makes a one-off refresh run only once.
        if (!repeat) {
            duration = 0;
        }

        return duration;
    }

    /**
     * What is this job?
     *
     * @return a description of the job.
     */
    public String toString() {
        return "Refresh " + celebrity.getName();
    }

    public String getDescription(Object param) {
        return toString();
    }
}
