/*
 * Example: the two deploy clients against a running server, such as the stand-in server of the
 * README. Run it from the project's root after the build:
 *
 *   java -cp "target/cmdline-tools.jar:target/lib/*" examples/DeployExample.java \
 *       localhost 9400 admin composite secret1 demo.car demo_en_US.properties project.jar
 */
import com.telrator.cmdline.serverutil.PAMDeployClient;
import com.telrator.cmdline.serverutil.PackageDeployClient;
import com.telrator.common.security.UserInfo;

import java.io.File;

public class DeployExample
{
	/**
	 * Expects eight arguments in the order of the command above. With fewer, an
	 * ArrayIndexOutOfBoundsException is thrown before anything is deployed.
	 */
	public static void main(String[] args) throws Exception
	{
		String host = args[0];
		// A non-numeric port throws NumberFormatException.
		int port = Integer.parseInt(args[1]);
		UserInfo user = new UserInfo(args[2], args[3], args[4]);
		String packageFile = args[5];
		// Strips only the last extension: "demo.car" gives "demo", "a.b.car" gives "a.b", and a
		// name without a dot stays as it is.
		String packageName = new File(packageFile).getName().replaceFirst("\\.[^.]*$", "");
		String projectFile = args[7];

		// The first deploy of a package is its version 1.
		PackageDeployClient.deployPackage(host, port, false, user, packageFile, null);
		PackageDeployClient.attachPropertiesFile(host, port, false, user, packageName, 1, args[6]);
		// Undeploys the same package name and version that were just deployed.
		PackageDeployClient.undeployPackage(host, port, false, user, packageName, 1);

		PAMDeployClient.deployProject(host, port, false, user, projectFile);
		// The project is undeployed by its bare file name, so "dir/project.jar" becomes
		// "project.jar".
		PAMDeployClient.undeployProject(host, port, false, user, new File(projectFile).getName());
	}
}
