package com.Valredex.Pegasusconverter.service;

import com.aspose.words.SaveFormat;

import org.springframework.stereotype.Service;

/**
 * Converts Pegasus Mail emails into one Word .docx file each, through the same MHTML pipeline as
 * RtfConverterService, whose filters, options, demo limit, pause and stop it shares.
 */
@Service
public class DocxConverterService extends RtfConverterService {

    @Override
    protected String format() { return "DOCX"; }

    @Override
    protected int saveFormat() { return SaveFormat.DOCX; }
}
