/*
 * Builds the task for an action, either from an address and options for a connect or from a
 * session and content.
 */
package base.tina.external.io.api;

import base.tina.external.io.IoAction;
import base.tina.external.io.Options;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

public interface IoTaskFactory {

	Task createTask(String url, Options config, IoAction action);

	Task createTask(Session session, Object content, IoAction action);
}
