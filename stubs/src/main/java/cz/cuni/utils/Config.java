// Stand-in for the bot platform's class Config: where the bot projects (and so the plan bots' plan files) lie.
package cz.cuni.utils;

public class Config {

    /** The projects folder: system property {@code projectsPath}, by default {@code projects} (from the repository root). */
    public static String getProjectsPath() {
        return System.getProperty("projectsPath", "projects");
    }
}
