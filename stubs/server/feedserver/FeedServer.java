/*
 * Replacement for the app's feed server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that computes every feed, article page and image from the data set in
 * stubs/server/data (blogs.tsv, articles.tsv, images/). It serves what the app asks for:
 *   datalist/{new|bm}/page:N.xml, datalist/{date|search|blog}/{query}/{new|bm}/page:N.xml,
 *   bloglist/page:N.xml, item/{id} (an HTML page) and images/{name}; anything else is 404.
 * Start: java stubs/server/feedserver/FeedServer.java [port] [data folder]   (8080, stubs/server/data)
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {

	/** Articles in one page of an article feed. */
	static final int PAGE_SIZE = 3;
	/** Blogs in one page of the blog list. */
	static final int BLOG_PAGE_SIZE = 3;

	private static final Pattern PAGE = Pattern.compile("page:([1-9]\\d*)\\.xml");

	record Blog(String id, String title, String description, String date) {
	}

	record Article(String id, String blogId, String date, int bmcnt, String image, String link, String title,
			String text) {
	}

	private final Map<String, Blog> blogs = new LinkedHashMap<>();
	private final List<Article> articles = new ArrayList<>();
	private final Path data;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port, Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("feed server: http://localhost:" + port + "/");
	}

	public static FeedServer start(int port, Path data) throws IOException {
		return new FeedServer(port, data);
	}

	private FeedServer(int port, Path data) throws IOException {
		this.data = data;
		for (String[] f : rows(data.resolve("blogs.tsv"))) {
			blogs.put(f[0], new Blog(f[0], f[1], f[2], f[3]));
		}
		for (String[] f : rows(data.resolve("articles.tsv"))) {
			articles.add(new Article(f[0], f[1], f[2], Integer.parseInt(f[3]), f[4], f[5], f[6], f[7]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/");
		byte[] body = null;
		String type = "text/xml; charset=UTF-8";
		if (parts[0].equals("datalist") && (parts.length == 3 || parts.length == 5)) {
			body = articleFeed(parts);
		} else if (parts[0].equals("bloglist") && parts.length == 2) {
			body = blogFeed(parts[1]);
		} else if (parts[0].equals("item") && parts.length == 2) {
			body = articlePage(parts[1]);
			type = "text/html; charset=UTF-8";
		} else if (parts[0].equals("images") && parts.length == 2 && parts[1].matches("[\\w-]+\\.png")) {
			Path image = data.resolve("images").resolve(parts[1]);
			body = Files.exists(image) ? Files.readAllBytes(image) : null;
			type = "image/png";
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** datalist/{sort}/page:N.xml or datalist/{mode}/{query}/{sort}/page:N.xml */
	private byte[] articleFeed(String[] parts) {
		String sort = parts[parts.length - 2];
		Matcher page = PAGE.matcher(parts[parts.length - 1]);
		if (!page.matches() || !(sort.equals("new") || sort.equals("bm"))) {
			return null;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datalist>\n");
		List<Article> found = new ArrayList<>(articles);
		if (parts.length == 5) {
			String query = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
			switch (parts[1]) {
			case "date":
				found.removeIf(a -> !a.date().replace("-", "").startsWith(query));
				xml.append(element("date", query));
				break;
			case "search":
				found.removeIf(a -> !a.title().contains(query));
				xml.append(element("keyword", query));
				break;
			case "blog":
				Blog blog = blogs.get(query);
				if (blog == null) {
					return null;
				}
				found.removeIf(a -> !a.blogId().equals(query));
				xml.append(element("blog_name", blog.title()));
				break;
			default:
				return null;
			}
		}
		Comparator<Article> newest = Comparator.comparing(Article::date).reversed();
		found.sort(sort.equals("new") ? newest : Comparator.comparingInt(Article::bmcnt).reversed().thenComparing(newest));
		int n = Integer.parseInt(page.group(1));
		xml.append(element("page", String.valueOf(n)));
		xml.append(element("maxpage", String.valueOf(maxPage(found.size(), PAGE_SIZE))));
		for (Article a : page(found, n, PAGE_SIZE)) {
			Blog blog = blogs.get(a.blogId());
			xml.append("<item id=\"").append(escape(a.id())).append("\" title=\"").append(escape(a.title()))
					.append("\" link=\"").append(escape(a.link())).append("\" bmcnt=\"").append(a.bmcnt())
					.append("\" date=\"").append(escape(a.date())).append("\"><blog title=\"")
					.append(escape(blog.title())).append("\"/></item>\n");
		}
		return xml.append("</datalist>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** bloglist/page:N.xml */
	private byte[] blogFeed(String last) {
		Matcher page = PAGE.matcher(last);
		if (!page.matches()) {
			return null;
		}
		int n = Integer.parseInt(page.group(1));
		List<Blog> all = new ArrayList<>(blogs.values());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bloglist>\n");
		xml.append(element("page", String.valueOf(n)));
		xml.append(element("maxpage", String.valueOf(maxPage(all.size(), BLOG_PAGE_SIZE))));
		for (Blog b : page(all, n, BLOG_PAGE_SIZE)) {
			xml.append("<item id=\"").append(escape(b.id())).append("\" title=\"").append(escape(b.title()))
					.append("\" description=\"").append(escape(b.description())).append("\" date=\"")
					.append(escape(b.date())).append("\"/>\n");
		}
		return xml.append("</bloglist>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** item/{id}: the article as a plain HTML page. */
	private byte[] articlePage(String id) {
		for (Article a : articles) {
			if (a.id().equals(id)) {
				StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
						.append(escape(a.title())).append("</title></head><body>\n<h2>").append(escape(a.title()))
						.append("</h2>\n<p>").append(escape(blogs.get(a.blogId()).title())).append(" ")
						.append(escape(a.date())).append("</p>\n<p>").append(escape(a.text())).append("</p>\n");
				if (!a.image().isEmpty()) {
					String src = "/images/" + escape(a.image());
					html.append("<p><a href=\"").append(src).append("\"><img src=\"").append(src).append("\"></a></p>\n");
				}
				html.append("<p><a href=\"").append(escape(a.link())).append("\">元の記事</a></p>\n</body></html>\n");
				return html.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static int maxPage(int count, int size) {
		return Math.max(1, (count + size - 1) / size);
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = (page - 1) * size;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
