/*
 * Stand-in for the publishing side (the authoring tool and the web server that holds the
 * documents). It turns plain text descriptions into .ijm indexes and .jmm documents in the byte
 * layout that ContentListScreen and ContentStore read, and serves them on 127.0.0.1.
 *
 * Usage: Publisher <port> <description folder> <output folder>
 *
 * In the description folder, NAME.ijm.txt becomes NAME.ijm: its first line is the index name,
 * each further line "document name|file.jmm". NAME.jmm.txt becomes NAME.jmm: a line
 * "layout WIDTH HEIGHT MODE", then sections [V] variables, [C] actors, [S] bounds, [T] nodes and
 * any number of [D] scene data, each line of a section one row with its columns split by '|'.
 * Lines starting with '#' are comments. Other files (images, sounds) are copied as they are.
 */
package publisher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public final class Publisher {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		publish(new File(args[1]), new File(args[2]), "http://127.0.0.1:" + port + "/");
		serve(port, new File(args[2]));
		System.out.println("Serving " + args[2] + " on http://127.0.0.1:" + port + "/");
	}

	public static void publish(File source, File target, String baseUrl) throws IOException {
		target.mkdirs();
		for (File file : source.listFiles()) {
			String name = file.getName();
			byte[] out;
			if (name.endsWith(".ijm.txt")) {
				name = name.substring(0, name.length() - 4);
				out = index(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), baseUrl, baseUrl + name);
			} else if (name.endsWith(".jmm.txt")) {
				name = name.substring(0, name.length() - 4);
				out = document(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
			} else {
				out = Files.readAllBytes(file.toPath());
			}
			Files.write(new File(target, name).toPath(), out);
		}
	}

	/**
	 * int length, then the index name and address, int count and count name/address pairs.
	 */
	static byte[] index(List<String> lines, String baseUrl, String indexUrl) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeUTF(lines.get(0).trim());
		out.writeUTF(indexUrl);
		List<String> entries = lines.subList(1, lines.size());
		entries.removeIf(line -> line.trim().isEmpty() || line.startsWith("#"));
		out.writeInt(entries.size());
		for (String entry : entries) {
			String[] pair = entry.split("\\|");
			out.writeUTF(pair[0].trim());
			out.writeUTF(baseUrl + pair[1].trim());
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(all);
		stream.writeInt(body.size());
		body.writeTo(stream);
		return all.toByteArray();
	}

	/**
	 * 'G', six layout bytes, int total, then each record as UTF tag, int size and bytes, and
	 * "_EOD". A record is its rows, each a row marker and its columns as UTF, then "_EFP".
	 */
	static byte[] document(List<String> lines) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(records);
		ByteArrayOutputStream record = null;
		DataOutputStream rows = null;
		String tag = null;
		String marker = null;
		int total = 0;
		short width = 0;
		short height = 0;
		byte mode = 0;
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("layout ")) {
				String[] values = line.trim().split(" +");
				width = Short.parseShort(values[1]);
				height = Short.parseShort(values[2]);
				mode = Byte.parseByte(values[3]);
			} else if (line.startsWith("[")) {
				total += endRecord(out, tag, record, rows);
				char section = line.charAt(1);
				tag = "_" + section;
				marker = "_" + (section == 'D' ? 'T' : section) + "_I";
				record = new ByteArrayOutputStream();
				rows = new DataOutputStream(record);
			} else {
				rows.writeUTF(marker);
				for (String column : line.split("\\|", -1)) {
					rows.writeUTF(column);
				}
			}
		}
		total += endRecord(out, tag, record, rows);
		out.writeUTF("_EOD");
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(all);
		stream.writeByte('G');
		stream.writeByte(1);
		stream.writeShort(width);
		stream.writeShort(height);
		stream.writeByte(mode);
		stream.writeInt(total);
		records.writeTo(stream);
		return all.toByteArray();
	}

	private static int endRecord(DataOutputStream out, String tag, ByteArrayOutputStream record,
			DataOutputStream rows) throws IOException {
		if (tag == null) {
			return 0;
		}
		rows.writeUTF("_EFP");
		out.writeUTF(tag);
		out.writeInt(record.size());
		record.writeTo(out);
		return record.size();
	}

	public static HttpServer serve(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
