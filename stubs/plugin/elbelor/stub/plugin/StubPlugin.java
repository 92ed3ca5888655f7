package elbelor.stub.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import elbelor.cmn.SerializableDicomImage;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;

/**
 * Stand-in for a plug-in program (stubs/plugin). The viewer starts it with the stub name and the
 * RMI port as arguments (ScnLayoutController.addPlugin2ToolBar3, launchBus,
 * VwWorklist*.launchABus). It looks the viewer up with PluginStubClt, asks for the shown study's
 * patient ID, study UID, file paths, the current image's size and the user, and writes the answers
 * as "key: value" lines to stdout and to the file named by -Dstubplugin.out (default
 * stubplugin.out in the working directory). Exit code 1 when the lookup fails.
 */
public class StubPlugin {

	private final StringWriter text = new StringWriter();
	private final PrintWriter out = new PrintWriter(text);

	public static void main(String[] args) throws Exception {
		String stubnm = args.length > 0 ? args[0] : "MVWPLUGIN1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 32311;
		StubPlugin p = new StubPlugin();
		boolean ok = p.run(stubnm, port);
		String s = p.text.toString();
		System.out.print(s);
		Files.writeString(Paths.get(System.getProperty("stubplugin.out", "stubplugin.out")), s, StandardCharsets.UTF_8);
		System.exit(ok ? 0 : 1);
	}

	boolean run(String stubnm, int port) {
		out.println("stub: " + stubnm + " " + port);
		PluginStubClt clt = PluginStubClt.getInstance();
		if (!clt.lookup(stubnm, port)) {
			out.println("lookup: failed");
			out.flush();
			return false;
		}
		IRmiStubPduPlugin pdu = clt.getPduObj();
		ask("patient id", pdu::plugin_getPatientId);
		ask("study uid", pdu::plugin_getStdinstuid);
		ask("mammo", pdu::plugin_isMammousN);
		ask("file paths", () -> {
			List<String> fs = pdu.plugin_getListFilePath();
			for (String f : fs)
				out.println("file: " + f);
			return fs.size();
		});
		ask("image size", () -> {
			SerializableDicomImage img = pdu.plugin_getDcmImg();
			return img == null ? "none" : img.getBi().getWidth() + "x" + img.getBi().getHeight();
		});
		ask("user", () -> {
			Map<String, String> u = pdu.plugin_getUserInfo();
			return u == null ? "none" : u.get("id") + " " + u.get("role");
		});
		out.flush();
		return true;
	}

	/** One remote call; a failure is written in place of the answer. */
	private void ask(String key, Callable<Object> call) {
		try {
			out.println(key + ": " + call.call());
		} catch (Exception e) {
			out.println(key + ": error " + e);
		}
	}
}
