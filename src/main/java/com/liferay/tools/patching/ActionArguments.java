/*
 * Splits the command line into an optional profile, an action and its arguments, and works the
 * split out again on every call through getActionIndex. The constructor registers the instance
 * with Environment, which asks it for the profile name. A word counts as an option only after
 * setValidOptions has listed it.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.config.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command line "[profile] action [arguments...]". Whether the first word
 * is a profile is decided on each call, since it depends on whether
 * Environment.initProfiles() has run.
 */
public class ActionArguments {

	public ActionArguments(String[] args) {
		this.args = args;

		Environment.setArguments(this);
	}

	public String getAction() {
		int index = getActionIndex();

		// With {"default"} the index is 1 and the length is 1, so there is no action and the
		// result is null.
		return (index < args.length) ? args[index] : null;
	}

	public String[] getArguments() {
		// Math.min keeps the start within bounds: {"default"} gives 2, clamped to 1, which yields
		// an empty copy.
		int index = Math.min(getActionIndex() + 1, args.length);

		return Arrays.copyOfRange(args, index, args.length);
	}

	public String getFirstArgument() {
		return (args.length > 0) ? args[0] : null;
	}

	public String[] getMainArguments() {
		List<String> mainArguments = new ArrayList<String>();

		for (String argument : getArguments()) {
			if (!hasOption(argument)) {
				mainArguments.add(argument);
			}
		}

		return mainArguments.toArray(new String[mainArguments.size()]);
	}

	public String getProfileName() {
		return (getActionIndex() == 1) ? args[0] : "default";
	}

	public boolean hasOption(String option) {
		return validOptions.contains(option) &&
			Arrays.asList(getArguments()).contains(option);
	}

	public void setValidOptions(String[] validOptions) {
		this.validOptions = Arrays.asList(validOptions);
	}

	private int getActionIndex() {
		// The word "default" in first place always marks a profile. Any other first word counts as
		// a profile only after initProfiles has run and an action follows it, so {"p", "install"}
		// gives 1 only then.
		if ((args.length > 0) &&
			(args[0].equals("default") ||
			 (Environment.isProfilesInitialized() && (args.length > 1)))) {

			return 1;
		}

		return 0;
	}

	private final String[] args;
	private List<String> validOptions = new ArrayList<String>();

}
