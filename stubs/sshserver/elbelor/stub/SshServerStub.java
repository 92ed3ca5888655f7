package elbelor.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the archive host's SSH server (a Windows host keeping the MVIEW study files
 * under D:\mpacs\data, reached with the SSH user the login server hands out): Apache MINA sshd
 * on 127.0.0.1 with password login and scp over a local folder. Windows paths in the scp
 * command ("D:\a\b\*", "D:/a/b", "/D:/a/b") are served from <root>/D/a/b.
 * The program connects with JSch on port 22 (it drops the port from the host string), so the
 * default port is 22. The host key is generated once into <root>/../ssh-hostkey.pem; its
 * known_hosts line is written to <root>/../ssh-known_hosts and, with --known-hosts FILE, put
 * into FILE (VwLayoutContController checks ~/.ssh/known_hosts strictly).
 * Usage: SshServerStub [--port 22] [--root target/stubdata/ssh] [--user mview]
 *        [--password mview] [--known-hosts FILE]
 */
public class SshServerStub {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	// a drive letter at the start of a path word, with or without a leading "/"
	private static final Pattern DRIVE = Pattern.compile("(^|[\\s\"'])/?([A-Za-z]):(?=/|$|[\\s\"'])");

	private SshServer sshd;

	public void start(int port, Path root, String user, String password, Path knownHosts) throws IOException {
		root = root.toAbsolutePath();
		Files.createDirectories(root);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(root.getParent().resolve("ssh-hostkey.pem"));
		keys.setAlgorithm("EC");
		keys.setKeySize(256);

		ScpCommandFactory scp = new ScpCommandFactory();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.setCommandFactory((channel, cmd) -> {
			String local = toLocalCommand(cmd);
			log.info("exec: {} -> {}", cmd, local);
			return scp.createCommand(channel, local);
		});
		sshd.start();

		// known_hosts line: a plain host for port 22, "[host]:port" otherwise
		KeyPair kp = keys.loadKeys(null).get(0);
		String host = port == 22 ? "127.0.0.1" : "[127.0.0.1]:" + port;
		String line = host + " " + PublicKeyEntry.toString(kp.getPublic());
		putKnownHost(root.getParent().resolve("ssh-known_hosts"), host, line);
		if (knownHosts != null)
			putKnownHost(knownHosts, host, line);
		log.info("SSH stand-in on 127.0.0.1:{} serving {} (user {})", port, root, user);
	}

	public void stop() throws IOException {
		if (sshd != null)
			sshd.stop(true);
	}

	/** Replaces the host's line in a known_hosts file, creating the file if needed. */
	static void putKnownHost(Path file, String host, String line) throws IOException {
		List<String> lines = new ArrayList<>();
		if (Files.exists(file)) {
			for (String l : Files.readAllLines(file, StandardCharsets.UTF_8))
				if (!l.startsWith(host + " "))
					lines.add(l);
		} else if (file.toAbsolutePath().getParent() != null) {
			Files.createDirectories(file.toAbsolutePath().getParent());
		}
		lines.add(line);
		Files.write(file, lines, StandardCharsets.UTF_8);
	}

	/**
	 * Maps the Windows paths of an scp command onto the served folder: "\" becomes "/" and a
	 * drive "D:" the folder "/D", so 'scp -f "D:/a/b\*"' becomes 'scp -f "/D/a/b/*"'.
	 */
	static String toLocalCommand(String cmd) {
		Matcher m = DRIVE.matcher(cmd.replace('\\', '/'));
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "/" + m.group(2).toUpperCase()));
		m.appendTail(sb);
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = 22;
		Path root = Paths.get("target", "stubdata", "ssh");
		String user = "mview", password = "mview";
		Path knownHosts = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--root": root = Paths.get(args[i + 1]); break;
				case "--user": user = args[i + 1]; break;
				case "--password": password = args[i + 1]; break;
				case "--known-hosts": knownHosts = Paths.get(args[i + 1]); break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		new SshServerStub().start(port, root, user, password, knownHosts);
		Thread.currentThread().join();
	}
}
