/* Versions page: stored objects by type, their versions, and what can be done with a version */

/* A row of /getTable as [objectid, id, name, ts, version]; connections come as JSON strings */
function objectRow(r) {
    if (r[0].startsWith('{')) {
        const c = JSON.parse(r[0]);
        return [c.objectid[0], String(c.id), c['Connection Name'], c.Changetime, String(c.Version)];
    }
    return r.length > 6 ? [r[0], r[1], r[2], r[4], r[5]] : r.slice(0, 5);
}

async function showObjects() {
    const type = document.getElementById('type').value;
    const rows = JSON.parse(await call('GET', '/getTable' + (type ? '/' + type : ''))).aaData
        .filter(r => r[0] !== '').map(objectRow);
    const t = table(rows, ['objectid', 'id', 'name', 'changed', 'version']);
    rows.forEach((r, i) => {
        const b = t.rows[i + 1].insertCell().appendChild(el('button', 'Versions'));
        b.onclick = () => showVersions(r[0]);
    });
    document.getElementById('objects').replaceChildren(t);
}

async function showVersions(objectid) {
    const rows = JSON.parse(await call('GET', '/getObjectDetailTable/' + objectid)).aaData.filter(r => r[0] !== '');
    const t = table(rows.map(r => ['', r[1], r[2], r[4], r[5]]), ['select', 'id', 'name', 'changed', 'version']);
    rows.forEach((r, i) => {
        const id = r[1];
        const tr = t.rows[i + 1];
        const box = el('input');
        box.type = 'checkbox';
        box.value = id;
        tr.cells[0].appendChild(box);
        const cell = tr.insertCell();
        [['HTML', () => view('HTML', id)], ['XML', () => view('XML', id)], ['JSON', () => view('JSON', id)],
         ['Restore', () => act('/ObjectTopMost/' + id + '/' + objectid)], ['Clone', () => act('/CloneObject/' + id)],
         ['Export', () => act('/Export/' + id)], ['Delete', () => del(id)]].forEach(([label, fn]) => {
            cell.appendChild(el('button', label)).onclick = fn;
        });
    });
    const box = document.getElementById('versions');
    box.dataset.objectid = objectid;
    box.replaceChildren(t);
}

async function view(format, id) {
    const text = await call('GET', '/getObject/' + format + '/' + id);
    const box = document.getElementById('view');
    if (format === 'HTML') box.innerHTML = text;
    else box.replaceChildren(el('pre', text));
}

async function act(url) {
    await call('GET', url);
    await refresh();
}

async function del(ids) {
    if (!ids || !confirm('Delete version(s) ' + ids + '?')) return;
    await call('DELETE', '/Object/' + ids);
    await refresh();
}

async function refresh() {
    await showObjects();
    const objectid = document.getElementById('versions').dataset.objectid;
    if (objectid) await showVersions(objectid);
    showMessages();
}

ready.then(async () => {
    const select = document.getElementById('type');
    JSON.parse(await call('GET', '/DaoInfos')).forEach(t => {
        const o = select.appendChild(el('option', t.name));
        o.value = t.id;
    });
    select.onchange = showObjects;
    document.getElementById('refresh').onclick = showObjects;
    document.getElementById('deleteSelected').onclick = () =>
        del([...document.querySelectorAll('#versions input:checked')].map(b => b.value).join(','));
    showObjects();
});
