package com.velralia.serverlibrary.server.httphandler;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFolder extends GFolderScriptHandler {
    private String m_strTarget = "";

    public WebFolder(String URL, String target) {
        super(URL);
        m_strTarget = target;
    }

    @Override
    protected String getTargetPath(HttpExchange httpExchange) {
        // The request path has its first handler URL swapped for the target folder, and the result
        // is then checked against the normalized target so that ".." segments cannot step outside it.
        String path = httpExchange.getRequestURI().getPath().replaceFirst(Pattern.quote(getURL()), Matcher.quoteReplacement(m_strTarget));
        Path base = Paths.get(m_strTarget).toAbsolutePath().normalize();
        Path resolved = Paths.get(path).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside of the target folder: " + path);
        }
        return path;
    }
}
