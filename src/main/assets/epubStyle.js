// The reader's page script (EPUBX WebView reader): what the Java side calls on a chapter page.
// getPageWidth / getPageHeight answer the laid-out size (CSS px) the pages are counted from; the setters apply
// the reader's text settings; adjustRenditionLayout scales a fixed-layout page to the view.

function getPageWidth() {
    return document.body ? document.body.scrollWidth : 0;
}

function getPageHeight() {
    return document.body ? document.body.scrollHeight : 0;
}

function setFontLineHeight(lineHeight) {
    $('body, p, div, span').css('line-height', lineHeight + 'px');
}

function setParagraphHeight(height) {
    $('p').css({'margin-top': '0', 'margin-bottom': height + 'px'});
}

function setFontSize(size) {
    $('body').css('font-size', size + 'px');
}

function adjustRenditionLayout(scale) {
    var body = document.body;
    if (!body) return;
    var width = body.scrollWidth, height = body.scrollHeight;
    var factor = Math.min(window.innerWidth / width, window.innerHeight / height) * scale;
    $(body).css({'transform-origin': '0 0', 'transform': 'scale(' + factor + ')'});
}

$(function () {
    if (window.imagelistner) {
        imagelistner.loadFinished(true);
    }
});
