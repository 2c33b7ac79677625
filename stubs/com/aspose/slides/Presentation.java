/*
 * Reads a slide show with POI and keeps only each slide's text as rows: lines of text shapes, the
 * contents of groups, and table rows joined by tabs. Saving renders those rows as PDF, one page
 * per slide.
 */
package com.aspose.slides;

import com.aspose.StandInText;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.ShapeContainer;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.TableShape;
import org.apache.poi.sl.usermodel.TextShape;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Aspose.Slides library's Presentation: reads ppt/pptx (POI) and saves a PDF with
 * one page a slide holding the slide's text (OpenPDF).
 */
public class Presentation {

    private final List<List<String[]>> slides = new ArrayList<>();

    public Presentation(InputStream in) throws Exception {
        try (SlideShow<?, ?> show = SlideShowFactory.create(in)) {
            for (Slide<?, ?> s : show.getSlides()) {
                List<String[]> texts = new ArrayList<>();
                collect(s, texts);
                slides.add(texts);
            }
        }
    }

    private static void collect(ShapeContainer<?, ?> shapes, List<String[]> out) {
        for (Shape<?, ?> sh : shapes) {
            if (sh instanceof TextShape<?, ?> t && t.getText() != null) {
                for (String line : StandInText.lines(t.getText())) out.add(new String[] { line });
            } else if (sh instanceof ShapeContainer<?, ?> group) {
                collect(group, out);
            } else if (sh instanceof TableShape<?, ?> table) {
                for (int r = 0; r < table.getNumberOfRows(); r++) {
                    List<String> row = new ArrayList<>();
                    for (int c = 0; c < table.getNumberOfColumns(); c++) {
                        TableCell<?, ?> cell = table.getCell(r, c);
                        row.add(cell == null || cell.getText() == null ? "" : cell.getText());
                    }
                    out.add(new String[] { String.join("\t", row) });
                }
            }
        }
    }

    /**
     * Any format other than Pdf throws here, whereas Aspose.Slides can save to many formats.
     */
    public void save(OutputStream out, int saveFormat) throws Exception {
        if (saveFormat != SaveFormat.Pdf) throw new IllegalArgumentException("Unsupported save format: " + saveFormat);
        StandInText.pdf(out, slides, false, true);
    }

    /** Aspose frees the presentation's native and temporary resources here; the stand-in holds none. */
    public void dispose() {
    }
}
