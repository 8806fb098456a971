/* Driver design page: edit a design's infos, classes and attributes; keep designs; make a driver
   from one; build the consolidated design of several */
const INFOS = ['name', 'type', 'driveros', 'targetos', 'targetip', 'user', 'contact', 'creator', 'project', 'moreinfos'];
const CLASS = ['meta', 'dest', 'filter', 'assoc', 'metaplace', 'destplace', 'notes',
    'meta_event_match', 'meta_event_create', 'meta_event_place', 'meta_event_descr_create', 'meta_event_descr_modify', 'meta_event_ren_mov_del',
    'dest_event_match', 'dest_event_create', 'dest_event_place', 'dest_event_descr_create', 'dest_event_descr_modify', 'dest_event_ren_mov_del'];
const ATTR = ['metaattr', 'destattr', 'metaexample', 'destexample', 'notes', 'fieldlength'];
const FLAGS = ['tometa', 'frommeta', 'match', 'must'];

/* Labelled inputs for the keys of an object, inside box */
function inputs(box, keys, values) {
    keys.forEach(k => {
        const label = box.appendChild(el('label', k + ' '));
        const input = label.appendChild(el('input'));
        input.dataset.key = k;
        input.value = values[k] || '';
        box.append(' ');
    });
}

/* Reads the inputs (text and checkbox) directly inside box into an object */
function read(box) {
    const o = {};
    box.querySelectorAll(':scope > label > input, :scope > td > input').forEach(i => o[i.dataset.key] = i.type === 'checkbox' ? i.checked : i.value);
    return o;
}

function attrRow(tbody, a) {
    const tr = tbody.insertRow();
    ATTR.forEach(k => {
        const i = tr.insertCell().appendChild(el('input'));
        i.dataset.key = k;
        i.value = a[k] || '';
    });
    FLAGS.forEach(k => {
        const i = tr.insertCell().appendChild(el('input'));
        i.type = 'checkbox';
        i.dataset.key = k;
        i.checked = !!a[k];
    });
    tr.insertCell().appendChild(el('button', 'Remove')).onclick = () => tr.remove();
}

function classBox(c) {
    const box = document.getElementById('classes').appendChild(el('fieldset'));
    box.className = 'class';
    box.appendChild(el('legend', 'Class'));
    inputs(box, CLASS, c);
    const t = box.appendChild(table([], ATTR.concat(FLAGS)));
    const tbody = t.appendChild(el('tbody'));
    tbody.className = 'attrs';
    (c.attrs || []).forEach(a => attrRow(tbody, a));
    box.appendChild(el('button', 'Add attribute')).onclick = () => attrRow(tbody, {});
    box.appendChild(el('button', 'Remove class')).onclick = () => box.remove();
}

function showDesign(d, objectid) {
    const infos = document.getElementById('infos');
    infos.replaceChildren();
    inputs(infos, INFOS, d);
    document.getElementById('classes').replaceChildren();
    (d.classes || []).forEach(classBox);
    document.getElementById('objectid').value = objectid || '';
}

function design() {
    const d = read(document.getElementById('infos'));
    d.classes = [...document.querySelectorAll('#classes fieldset.class')].map(box => {
        const c = read(box);
        c.attrs = [...box.querySelectorAll('tbody.attrs tr')].map(read);
        return c;
    });
    return d;
}

async function save() {
    const d = design();
    await call('PUT', '/DriverDesign', { name: d.name, objectid: document.getElementById('objectid').value, data: d });
    showDesigns();
}

async function showDesigns() {
    const rows = JSON.parse(await call('GET', '/getTable/9')).aaData.filter(r => r[0] !== '');
    const t = table(rows.map(r => ['', r[1], r[2], r[3], r[4]]), ['select', 'id', 'name', 'changed', 'version']);
    rows.forEach((r, i) => {
        const tr = t.rows[i + 1];
        const box = tr.cells[0].appendChild(el('input'));
        box.type = 'checkbox';
        box.value = r[1];
        const cell = tr.insertCell();
        cell.appendChild(el('button', 'Load')).onclick = async () => showDesign(JSON.parse(await call('GET', '/DriverDesign/' + r[1])), r[0]);
        cell.appendChild(el('button', 'Make driver')).onclick = async () => { await call('OPTIONS', '/DriverDesign/' + r[1]); showMessages(); };
        cell.appendChild(el('button', 'Delete')).onclick = async () => {
            if (confirm('Delete ' + r[2] + '?')) { await call('DELETE', '/DriverDesign/' + r[1]); showDesigns(); }
        };
    });
    document.getElementById('designs').replaceChildren(t);
}

async function bundle() {
    const selected = [...document.querySelectorAll('#designs input:checked')].map(b => b.value).join(',');
    const url = await call('POST', '/DriverDesign', { selected: selected, server: document.getElementById('server').checked });
    const a = el('a', url);
    a.href = url;
    a.target = '_blank';
    document.getElementById('bundleLink').replaceChildren(a);
    showMessages();
}

ready.then(() => {
    document.getElementById('addClass').onclick = () => classBox({});
    document.getElementById('save').onclick = save;
    document.getElementById('new').onclick = () => showDesign({});
    document.getElementById('bundle').onclick = bundle;
    showDesign({});
    showDesigns();
});
