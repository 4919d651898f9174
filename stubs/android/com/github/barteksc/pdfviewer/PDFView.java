/*
 * Unlike the library's view, which decodes the document and draws its pages, load() here only
 * opens and closes the file.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the PDFView of the library com.github.barteksc.pdfviewer, which is not served to
 * this build. It is not that library: it is a plain View written from the app's own calls
 * (BottleDocsFragment: fromFile(file), then defaultPage(int) and load() on the returned
 * Configurator). The calls run, but nothing is rendered: load() opens the file and throws when
 * it cannot be opened (the app's catch around load() shows its error toast then).
 */
public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Collects the load options for load(). */
    public class Configurator {

        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        /** The page to show first: nothing is rendered, so it changes nothing. */
        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public void load() {
            try {
                new FileInputStream(file).close();
            } catch (IOException e) {
                Log.e("PDFView", "cannot open " + file);
                throw new IllegalStateException("cannot open " + file, e);
            }
        }
    }
}
