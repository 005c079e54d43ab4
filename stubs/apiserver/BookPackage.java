/* Part of the web service's stand-in: builds a book's package (a zip protected by the book's password) and its
   files from the server's data. */
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BookPackage {

	/** The key with which the service encodes package passwords; the app holds the same one (AppConstants.CONTENT_KEY). */
	static final String CONTENT_KEY = "dynamicreader-content";

	private BookPackage() {
	}

	/** The password, each byte XORed with the content key's bytes in turn, then Base64. */
	static String encodeKey(String password) {
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		byte[] key = CONTENT_KEY.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= key[i % key.length];
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** The package's files, by their path inside the package. */
	static Map<String, byte[]> files(JSONObject book, String base) throws JSONException, IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		JSONArray spines = book.getJSONArray("spines");
		JSONArray toc = new JSONArray();
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		for (int i = 0; i < spines.length(); i++) {
			JSONObject item = spines.getJSONObject(i);
			String id = item.getString("id");
			String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
					+ item.getString("title") + "</title></head><body><h1>" + item.getString("title") + "</h1><p>" + item.getString("text")
					+ "</p></body></html>\n";
			files.put("OPS/" + id + ".xhtml", html.getBytes(StandardCharsets.UTF_8));
			manifest.append("<item id=\"").append(id).append("\" href=\"").append(id).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"").append(id).append("\"/>");
			toc.put(new JSONObject().put("id", id).put("title", item.getString("title")).put("href", id + ".xhtml")
					.put("spines", new JSONArray().put(new JSONObject().put("spineId", id))).put("topics", new JSONArray()));
		}
		String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
				+ "<metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + book.getString("title") + "</dc:title></metadata>"
				+ "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>\n";
		files.put("OPS/package.opf", opf.getBytes(StandardCharsets.UTF_8));
		files.put("OPS/TOCData.json", toc.toString().getBytes(StandardCharsets.UTF_8));
		files.put("OPS/quizs.json", book.getJSONArray("quizzes").toString().getBytes(StandardCharsets.UTF_8));
		JSONArray enrichments = new JSONArray();
		for (int i = 0; i < book.getJSONArray("enrichments").length(); i++) {
			JSONObject enrichment = new JSONObject(book.getJSONArray("enrichments").getJSONObject(i).toString());
			String url = enrichment.getString("url");
			enrichment.put("url", url.replace("http://127.0.0.1:8089/", base));
			if (!url.startsWith("http")) {
				String[] parts = url.split("/", 3);
				files.put(parts[0] + "/" + parts[1] + ".zip", zip(Map.of(parts[1] + "/" + parts[2], page(enrichment.getString("title"))),
						book.getString("encryptionKey")));
			}
			enrichments.put(enrichment);
		}
		files.put("OPS/enrichments.json", enrichments.toString().getBytes(StandardCharsets.UTF_8));
		return files;
	}

	/** A page that shows its title. */
	static byte[] page(String title) {
		return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** One file of the book's online content, or null. */
	static byte[] file(JSONObject book, String base, String path) throws JSONException, IOException {
		return files(book, base).get(path);
	}

	/** The package: every file, protected by the book's password; a secured enrichment is a zip of its own inside. */
	static byte[] build(JSONObject book, String base) throws JSONException, IOException {
		return zip(files(book, base), book.getString("encryptionKey"));
	}

	/** The files in a zip protected by the password. */
	static byte[] zip(Map<String, byte[]> files, String password) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray());
		for (Map.Entry<String, byte[]> entry : files.entrySet()) {
			ZipParameters parameters = new ZipParameters();
			parameters.setFileNameInZip(entry.getKey());
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			zip.putNextEntry(parameters);
			zip.write(entry.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
