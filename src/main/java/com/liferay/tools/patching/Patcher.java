/*
 * Runs a command-line tool by turning an action name from ActionArguments into an Action class,
 * creating it by reflection and returning its exit code. A static initializer fills the
 * name-to-class table and sets the archive detector before any run. run() initializes the
 * environment, validates the configuration for the chosen profile and calls
 * Environment.initProfiles only when the name is not in the table. It then dispatches to the
 * action. Any exception becomes a logged message and exit code 1, and archive changes are flushed
 * and unmounted whatever the outcome.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.action.Action;
import com.liferay.tools.patching.action.AutoDiscoveryCommand;
import com.liferay.tools.patching.action.DiffCommand;
import com.liferay.tools.patching.action.HelpCommand;
import com.liferay.tools.patching.action.IndexInfoCommand;
import com.liferay.tools.patching.action.InfoCommandSupport;
import com.liferay.tools.patching.action.InstallAction;
import com.liferay.tools.patching.action.ListCollisionsAction;
import com.liferay.tools.patching.action.ListHooksAction;
import com.liferay.tools.patching.action.ListPluginsAction;
import com.liferay.tools.patching.action.PatchInfoAction;
import com.liferay.tools.patching.action.RevertAction;
import com.liferay.tools.patching.action.ServerStatusAction;
import com.liferay.tools.patching.action.ServicePackInstallAction;
import com.liferay.tools.patching.action.SetupAction;
import com.liferay.tools.patching.action.StartCommand;
import com.liferay.tools.patching.action.StoreCommand;
import com.liferay.tools.patching.action.UpdatePluginsCommand;
import com.liferay.tools.patching.action.VersionCommand;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.configuration.ConfigurationValidator;
import com.liferay.tools.patching.configuration.NotConfiguredException;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.File;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Patcher
{
  /**
   * Raw map from action name, aliases included, to Action class, filled once in the static block;
   * lookups therefore need a cast to Class.
   */
  private static final Map ACTIONS;
  private static Logger LOGGER;

  static int run(String[] args)
  {
    Environment.init();

    ActionArguments params = new ActionArguments(args);
    int exitCode = 0;

    try
    {
      ConfigurationValidator.validate(params.getProfileName());

      // Profile initialization happens only for names outside the table, and the next check still
      // rejects a name that is absent from ACTIONS.
      if (!(ACTIONS.containsKey(params.getAction())))
      {
        Environment.initProfiles();
      }

      if (!(ACTIONS.containsKey(params.getAction()))) {
        throw new UnknownActionException();
      }
      Class actionClass = (Class)ACTIONS.get(params.getAction());

      // newInstance needs an accessible no-argument constructor; a reflection failure falls
      // through to the generic Exception handler and yields 1.
      Action action = (Action)actionClass.newInstance();
      exitCode = action.execute(params);
    }
    catch (NotConfiguredException nce) {
      LOGGER.error("The patching tool is not configured yet. Please run with the  \"usage\" parameter for more information.");
      exitCode = 1;
    }
    catch (ConfigurationException ce)
    {
      LOGGER.error("Problem with the configuration: " + ce.getMessage());
      exitCode = 1;
    } catch (UnknownActionException uae) {
      LOGGER.error("Unknown action or profile: '" + params.getAction() + "'. Please run with 'help' argument for details.");

      exitCode = 1;
    } catch (MissingPatchException mpe) {
      LOGGER.error("Please download the necessary patch(es).");
      exitCode = 1;
    } catch (Exception e) {
      // Builds "Error: <message> - <cause message>", so message "disk full" with cause message "no
      // space" gives "Error: disk full - no space". A null message leaves only the prefix. 6 is
      // just the initial capacity.
      StringBuilder sb = new StringBuilder(6);
      sb.append("Error: ");
      if (e.getMessage() != null) {
        sb.append(e.getMessage());
      }

      if (e.getCause() != null) {
        sb.append(" ");
        sb.append("-");
        sb.append(" ");
        sb.append(e.getCause().getMessage());
      }

      LOGGER.error(sb.toString());
      LOGGER.error("Patching tool stopped because of an exception, please see the logs for details.");
      // The full stack trace is logged only when debug logging is enabled.
      LOGGER.debug(e, e);
      exitCode = 1;
    } finally {
      // Flush pending changes to archives and release them
      try {
        // This runs on both success and failure so pending archive writes reach disk. A failure
        // here is printed and makes the run fail.
        File.update();
        File.umount();
      } catch (ArchiveException e) {
        e.printStackTrace();
        // An archive failure overrides an exit code of 0 from the action.
        exitCode = 1;
      }
    }

    if (exitCode == 0) {
      // The success note is never logged for "version", even at debug level.
      if ((!(params.getAction().equals("version"))) && (LOGGER.isDebugEnabled())) {
        LOGGER.debug("The '" + params.getAction() + "' command has been executed successfully.");
      }

    }
    else if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("The '" + params.getAction() + "' command has failed.");
    }

    return exitCode;
  }

  public static void main(String[] args) {
    // The process status is 0 on success and 1 for any failure handled above, or whatever the
    // action returned.
    System.exit(run(args));
  }

  static
  {
    // This runs when the class initializes, before run() creates or updates any archive File.
    File.setDefaultArchiveDetector(ArchiveDetector.DEFAULT);

    ACTIONS = new HashMap();

    ACTIONS.put("agent-install", StartCommand.class);
    ACTIONS.put("auto-discovery", AutoDiscoveryCommand.class);
    ACTIONS.put("diff", DiffCommand.class);
    ACTIONS.put("help", HelpCommand.class);
    ACTIONS.put("index-info", IndexInfoCommand.class);
    ACTIONS.put("info", PatchInfoAction.class);
    ACTIONS.put("install", InstallAction.class);
    ACTIONS.put("install-service-pack", ServicePackInstallAction.class);
    ACTIONS.put("list-collisions", ListCollisionsAction.class);

    ACTIONS.put("list-customizations", ListHooksAction.class);
    ACTIONS.put("list-plugins", ListPluginsAction.class);
    ACTIONS.put("revert", RevertAction.class);
    ACTIONS.put("server-status", ServerStatusAction.class);
    ACTIONS.put("setup", SetupAction.class);
    ACTIONS.put("store", StoreCommand.class);
    ACTIONS.put("support-info", InfoCommandSupport.class);
    ACTIONS.put("update-plugins", UpdatePluginsCommand.class);
    ACTIONS.put("version", VersionCommand.class);

    // Aliases for the help action
    ACTIONS.put("usage", HelpCommand.class);
    ACTIONS.put("/?", HelpCommand.class);

    // The logger is assigned last, and nothing earlier in this block logs.
    LOGGER = Logger.getLogger(Patcher.class);
  }
}
