// Small helpers shared by the pages.
function $(id) { return document.getElementById(id); }

// Calls the server; form is an object sent as form fields, json a value sent as JSON.
// Resolves to {status, ok, data}, data being parsed JSON where the answer is JSON, else text.
async function call(method, url, form, json) {
    const opts = { method: method, headers: {} };
    if (form) opts.body = new URLSearchParams(form);
    if (json !== undefined) { opts.body = JSON.stringify(json); opts.headers['Content-Type'] = 'application/json'; }
    try {
        const res = await fetch(url, opts);
        const text = await res.text();
        let data = text;
        try { data = JSON.parse(text); } catch (e) { /* plain text */ }
        return { status: res.status, ok: res.ok, data: data };
    } catch (e) {
        return { status: 0, ok: false, data: { error: String(e) } };
    }
}

// Shows a message in the element with that id; isError picks the colour.
function say(id, text, isError) {
    const el = $(id);
    el.textContent = text || '';
    el.className = 'msg ' + (isError ? 'err' : 'ok');
}

// The error text of an answer that went wrong.
function errorText(r) {
    const d = r.data;
    const m = d && typeof d === 'object' ? (d.error || d.message) : d;
    return 'Error' + (r.status && !r.ok ? ' (' + r.status + ')' : '') + ': ' + (m || 'no answer');
}

function helpRedirect() { call('GET', '/main/help-redirect'); return false; }
