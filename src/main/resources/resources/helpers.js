/* Shared by every page: the JSON call helper, the menu, the message area and a plain table. */

/* Sends a request (a body is sent as JSON) and returns the answer text */
async function call(method, url, body) {
    const opts = { method: method, headers: {} };
    if (body !== undefined && body !== null) {
        opts.headers['Content-Type'] = 'application/json';
        opts.body = typeof body === 'string' ? body : JSON.stringify(body);
    }
    const res = await fetch(url, opts);
    return res.text();
}

function el(tag, text) {
    const e = document.createElement(tag);
    if (text !== undefined && text !== null) e.textContent = text;
    return e;
}

/* A plain table with cols as its head: rows are arrays, or objects whose keys cols names */
function table(rows, cols) {
    const t = el('table');
    const head = t.insertRow();
    cols.forEach(c => head.appendChild(el('th', c)));
    rows.forEach(r => {
        const tr = t.insertRow();
        (Array.isArray(r) ? r : cols.map(c => r[c])).forEach(v => tr.insertCell().textContent = v === undefined ? '' : v);
    });
    return t;
}

/* Options of a select from an object {value: label} */
function fillSelect(select, list) {
    select.replaceChildren(...Object.entries(list).map(([value, label]) => {
        const o = el('option', label);
        o.value = value;
        return o;
    }));
}

/* Sends the files chosen in a file input to an upload route, the name in qqfile */
async function uploadFiles(route, input) {
    for (const f of input.files) {
        await fetch(route + '?qqfile=' + encodeURIComponent(f.name),
            { method: 'POST', headers: { 'Content-Type': 'application/octet-stream' }, body: f });
    }
}

/* The files an upload route holds, as a table in the element with the given id */
async function showUploaded(route, id, caption) {
    const list = await (await fetch(route, { headers: { Accept: 'application/json' } })).json();
    document.getElementById(id).replaceChildren(table(list.files.map(f => [f]), [caption]));
}

/* The menu: a link per entry, an entry that is not valid (no licence) without a link */
async function showMenu() {
    const box = document.getElementById('menu');
    if (!box) return;
    const ul = el('ul');
    const home = el('a', 'Home');
    home.href = '/';
    ul.appendChild(el('li')).appendChild(home);
    JSON.parse(await call('GET', '/Menu')).forEach(m => {
        const li = ul.appendChild(el('li'));
        const title = li.appendChild(el(m.isValid ? 'a' : 'span', m.title));
        if (m.isValid) title.href = '/' + m.url;
        if (m.shortDesc) li.append(' - ' + m.shortDesc);
    });
    box.replaceChildren(ul);
}

/* A message in one of its forms: JSON {module,title,text,urls}, "#download/<file>#Title:text"
   or "Title:text"; the text may carry HTML */
function messageNode(text) {
    let title = '', body = text, links = [];
    if (text.startsWith('{')) {
        const j = JSON.parse(text);
        title = j.title;
        body = j.text;
        links = j.urls || [];
    } else {
        const m = /^#([^#]*)#([\s\S]*)$/.exec(text);
        if (m) {
            links.push({ caption: 'Download', url: m[1] });
            body = m[2];
        }
        const i = body.indexOf(':');
        if (i > 0) {
            title = body.substring(0, i);
            body = body.substring(i + 1);
        }
    }
    const div = el('div');
    div.appendChild(el('b', title));
    div.appendChild(el('span')).innerHTML = ' ' + body;
    links.forEach(l => {
        const a = el('a', l.caption);
        a.href = '/' + l.url.replace(/^\//, '');
        div.append(' ', a);
    });
    return div;
}

/* The message area: the client's unanswered messages, each with a button that answers it */
async function showMessages() {
    const box = document.getElementById('messages');
    const msgs = JSON.parse(await call('GET', '/Msg'));
    if (!box) return;
    box.replaceChildren(...msgs.map(m => {
        const div = messageNode(m.message || '');
        const ok = el('button', 'OK');
        ok.onclick = async () => {
            await call('PUT', '/Msg', { objectid: m.objectid, answer: 'ok' });
            showMessages();
        };
        div.append(' ', ok);
        return div;
    }));
}

/* Opens the file a message's download button names */
function downloadAlt(button) {
    window.open('/' + button.getAttribute('data-download').replace(/^\//, ''));
}

/* Resolves once GET /Msg has set the ToolboxClient cookie: pages start their calls after it */
const ready = new Promise(resolve => document.addEventListener('DOMContentLoaded', async () => {
    await showMessages();
    resolve();
    showMenu();
    setInterval(showMessages, 5000);
}));
