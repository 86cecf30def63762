// The thread page's script (PostHtmlBuilder loads it after jQuery). Each post is
// <div id="N" class="post"> holding the header (.datetime with .postid) and the body
// <div id="rN" class="raa|rtxt"><div id="cN" class="aa|txt">. The app is called through
// appJsInterface (ThreadJsInterface).

// Scrolls to post n
function smoothScroll1(n) {
    var post = $('#' + n);
    if (post.length) {
        $('html, body').animate({scrollTop: post.offset().top}, 300);
    }
}

// Reports the first post on screen among posts first..last; mode 'reload' also reloads the thread
function scanViewingObject(first, last, mode) {
    var top = $(window).scrollTop();
    var found = first;
    $('.post').each(function () {
        var n = parseInt(this.id, 10);
        if (n >= first && n <= last && $(this).offset().top + $(this).outerHeight() > top) {
            found = n;
            return false;
        }
    });
    if (mode === 'reload') {
        appJsInterface.saveScrollIndexAndRefresh(found);
    } else {
        appJsInterface.saveScrollIndex(found);
    }
}

// Shows post n as AA
function txt2aa(n) {
    $('#r' + n).removeClass('rtxt').addClass('raa');
    $('#c' + n).removeClass('txt').addClass('aa');
}

// Shows post n as text
function aa2txt(n) {
    $('#r' + n).removeClass('raa').addClass('rtxt');
    $('#c' + n).removeClass('aa').addClass('txt');
}

$(function () {
    // A tap on a post's number opens the post's menu
    $('.postid').on('click', function () {
        appJsInterface.postMenu(parseInt($(this).closest('.post').attr('id'), 10));
    });
    appJsInterface.showArticle();
});
