package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Holds the position, size, adornment and certificate of a signature and passes them to a
 * FixedLayout. Every value is final and set once in the constructor.
 */
public class SignatureCommand extends LayoutCommand {

  private final int x;
  private final int width;
  private final int height;
  private final int y;
  private final CertificateInfo certificateInfo;
  private final Adornment adornment;

  /**
   * Create a new instance.
   *
   * @param x location x of the signature
   * @param y location y of the signature
   * @param width location width of the signature
   * @param height location height of the signature
   * @param adornment the format of the adornments
   * @param certificateInfo the certificate of the signature
   */
  public SignatureCommand( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo ) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.adornment = adornment;
    this.certificateInfo = certificateInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeFixed( @Nonnull FixedLayout layout ) throws ReportException {
    // Opens the signature in the layout. Nothing here closes it.
    layout.startSignature( x, y, width, height, adornment, certificateInfo );
  }

}
