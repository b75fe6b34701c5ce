/*
 * Declares an empty public class in the db package.
 */
package com.galsanor.tasks_trial.db;

public class DBServerUtils {
}
