// Stand-in for iText 7's HtmlConverter.convertToElements. jsoup cleans the HTML: the tag rules of <style> blocks
// become style attributes, head, style and script go, and each <img> is resolved here (data: URIs decoded, any
// other URL asked of the resource retriever, nothing fetched) or dropped. OpenPDF's HTMLWorker then builds the
// elements.
package com.itextpdf.html2pdf;

import com.itextpdf.html2pdf.resolver.font.DefaultFontProvider;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.IElement;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever;
import com.lowagie.text.Image;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.ImageProvider;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class HtmlConverter {
    /** Lets a URL of any scheme (cid: too) reach the retriever, and can't be opened itself. */
    private static final URLStreamHandler NOT_OPENED = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException { throw new IOException("not fetched: " + url); }
    };

    private HtmlConverter() { }

    public static List<IElement> convertToElements(String html, ConverterProperties properties) throws IOException {
        Document doc = Jsoup.parse(html);
        for (Element style : doc.select("style"))
            for (String rule : style.data().replaceAll("(?s)/\\*.*?\\*/", "").split("}")) {
                int brace = rule.indexOf('{');
                if (brace < 0) continue;
                try {
                    for (Element e : doc.select(rule.substring(0, brace).trim()))
                        e.attr("style", rule.substring(brace + 1) + ";" + e.attr("style"));
                } catch (RuntimeException notASimpleRule) {
                    // @media and the like, or a selector jsoup does not know
                }
            }
        doc.select("head, style, script").remove();

        Map<String, Image> images = new HashMap<>();
        for (Element img : doc.select("img")) {
            Image image = image(img.attr("src"), properties.retriever);
            if (image == null) {
                img.remove();
                continue;
            }
            if (image.getScaledWidth() > 515 || image.getScaledHeight() > 700) image.scaleToFit(515, 700);
            String key = "image" + images.size();
            images.put(key, image);
            img.attr("src", key).removeAttr("width").removeAttr("height");
            // HTMLWorker sets an aligned image as a block of its own (an inline one would overlap the text above it),
            // but inside a table cell only an inline one stays in the cell
            if (img.closest("td, th") == null) img.attr("align", "middle");
        }

        Map<String, Object> workerProps = new HashMap<>();
        workerProps.put("img_provider", (ImageProvider) (src, attributes, chain, listener) -> images.get(src));
        // without a font provider iText uses its default one, with the standard and the shipped fonts
        FontProvider fonts = properties.fontProvider != null ? properties.fontProvider : new DefaultFontProvider(true, true, false);
        if (fonts instanceof com.lowagie.text.FontProvider f) workerProps.put("font_factory", f);
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml).prettyPrint(false);
        List<IElement> elements = new ArrayList<>();
        for (com.lowagie.text.Element e : HTMLWorker.parseToList(new StringReader(doc.body().outerHtml()), null, workerProps))
            elements.add((IBlockElement) () -> e);
        return elements;
    }

    private static Image image(String src, IResourceRetriever retriever) {
        try {
            byte[] bytes;
            if (src.startsWith("data:")) {
                bytes = Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1));
            } else {
                bytes = retriever == null ? null : retriever.getByteArrayByUrl(new URL(null, src, NOT_OPENED));
            }
            return bytes == null ? null : Image.getInstance(bytes);
        } catch (Exception unreadable) {
            return null;
        }
    }
}
