package com.liferay.tools.patching;

import com.liferay.tools.patching.action.Action;
import com.liferay.tools.patching.action.AgentInstallAction;
import com.liferay.tools.patching.action.AutoDiscoveryAction;
import com.liferay.tools.patching.action.DiffAction;
import com.liferay.tools.patching.action.HelpAction;
import com.liferay.tools.patching.action.IndexInfoAction;
import com.liferay.tools.patching.action.InfoAction;
import com.liferay.tools.patching.action.InstallAction;
import com.liferay.tools.patching.action.InstallServicePackAction;
import com.liferay.tools.patching.action.ListCollisionsAction;
import com.liferay.tools.patching.action.ListCustomizationsAction;
import com.liferay.tools.patching.action.ListPluginsAction;
import com.liferay.tools.patching.action.RevertAction;
import com.liferay.tools.patching.action.ServerStatusAction;
import com.liferay.tools.patching.action.SetupAction;
import com.liferay.tools.patching.action.StoreAction;
import com.liferay.tools.patching.action.SupportInfoAction;
import com.liferay.tools.patching.action.UpdatePluginsAction;
import com.liferay.tools.patching.action.VersionAction;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.configuration.ConfigurationValidator;
import com.liferay.tools.patching.configuration.NotConfiguredException;
import com.liferay.tools.patching.util.Environment;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.File;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Command-line entry point that maps the first argument to an Action class, runs it, and turns the
 * outcome into the process exit code.
 */
public class Patcher
{
  /**
   * Keys are the exact action strings, matched case-sensitively. Values are Action classes, not
   * instances.
   */
  private static final Map ACTIONS;
  private static Logger LOGGER;

  private static int run(String[] args)
  {
    Environment.init();

    Arguments params = new Arguments(args);
    int exitCode = 0;

    try
    {
      ConfigurationValidator.validate(params.getProfile());

      // Profiles are loaded only when the argument is not a registered action. The later error
      // message therefore names both an action and a profile.
      if (!(ACTIONS.containsKey(params.getAction())))
      {
        Environment.initProfiles();
      }

      if (!(ACTIONS.containsKey(params.getAction()))) {
        throw new UnknownActionException();
      }
      Class actionClass = (Class)ACTIONS.get(params.getAction());

      // A fresh instance is made per run, so each Action class needs an accessible no-argument
      // constructor.
      Action action = (Action)actionClass.newInstance();
      exitCode = action.execute(params);
    }
    catch (NotConfiguredException nce) {
      // This branch leaves exitCode at 0.
      LOGGER.error("The patching tool is not configured yet. Please run with the  \"usage\" parameter for more information.");
    }
    catch (ConfigurationException ce)
    {
      LOGGER.error(new StringBuilder().append("Problem with the configuration: ").append(ce.getMessage()).toString());
      exitCode = 1;
    } catch (UnknownActionException uae) {
      LOGGER.error(new StringBuilder().append("Unknown action or profile: '").append(params.getAction()).append("'. Please run with 'help' argument for details.").toString());

      exitCode = 1;
    } catch (MissingPatchException mpe) {
      LOGGER.error("Please download the necessary patch(es).");
      exitCode = 1;
    } catch (Exception e) {
      // The 6 is only the initial capacity. The builder grows, yielding text such as "Error: boom
      // - cause".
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
      LOGGER.debug(e, e);
      exitCode = 1;
    } finally {
      // Flush pending changes to archives and release them
      try {
        // This runs on both success and failure so pending archive writes reach disk. A failure
        // here is only printed and does not change the exit code.
        File.update();
        File.umount();
      } catch (ArchiveException e) {
        e.printStackTrace();
      }
    }

    if (exitCode == 0) {
      // No success message is logged for "version".
      if ((!(params.getAction().equals("version"))) && (LOGGER.isDebugEnabled())) {
        LOGGER.debug(new StringBuilder().append("The '").append(params.getAction()).append("' command has been executed successfully.").toString());
      }

    }
    else if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(new StringBuilder().append("The '").append(params.getAction()).append("' command has failed.").toString());
    }

    return exitCode;
  }

  public static void main(String[] args) {
    // Returns 0 on success and 1 on handled failures.
    System.exit(run(args));
  }

  static
  {
    // This must be set before any archive File is created, so it comes first in static
    // initialization.
    File.setDefaultArchiveDetector(ArchiveDetector.DEFAULT);

    ACTIONS = new HashMap();

    ACTIONS.put("agent-install", AgentInstallAction.class);
    ACTIONS.put("auto-discovery", AutoDiscoveryAction.class);
    ACTIONS.put("diff", DiffAction.class);
    ACTIONS.put("help", HelpAction.class);
    ACTIONS.put("index-info", IndexInfoAction.class);
    ACTIONS.put("info", InfoAction.class);
    ACTIONS.put("install", InstallAction.class);
    ACTIONS.put("install-service-pack", InstallServicePackAction.class);
    ACTIONS.put("list-collisions", ListCollisionsAction.class);

    ACTIONS.put("list-customizations", ListCustomizationsAction.class);
    ACTIONS.put("list-plugins", ListPluginsAction.class);
    ACTIONS.put("revert", RevertAction.class);
    ACTIONS.put("server-status", ServerStatusAction.class);
    ACTIONS.put("setup", SetupAction.class);
    ACTIONS.put("store", StoreAction.class);
    ACTIONS.put("support-info", SupportInfoAction.class);
    ACTIONS.put("update-plugins", UpdatePluginsAction.class);
    ACTIONS.put("version", VersionAction.class);

    // Aliases for the help action
    ACTIONS.put("usage", HelpAction.class);
    ACTIONS.put("/?", HelpAction.class);

    LOGGER = Logger.getLogger(Patcher.class);
  }
}
