/* Form design page: keep form designs, edit one with the form editor */

async function showDesigns() {
    const rows = JSON.parse(await call('GET', '/getTable/12')).aaData.filter(r => r[0] !== '');
    const t = table(rows.map(r => [r[1], r[2], r[3], r[4]]), ['id', 'name', 'changed', 'version']);
    rows.forEach((r, i) => {
        const cell = t.rows[i + 1].insertCell();
        cell.appendChild(el('button', 'Load')).onclick = async () => {
            const d = JSON.parse(await call('GET', '/FormDesign/' + r[1]));
            document.getElementById('name').value = d.name;
            document.getElementById('objectid').value = r[0];
            formEditor.setDesign(d.design);
        };
        cell.appendChild(el('button', 'View')).onclick = async () =>
            document.getElementById('view').innerHTML = await call('GET', '/getObject/HTML/' + r[1]);
        cell.appendChild(el('button', 'Delete')).onclick = async () => {
            if (confirm('Delete ' + r[2] + '?')) { await call('DELETE', '/FormDesign/' + r[1]); showDesigns(); }
        };
    });
    document.getElementById('designs').replaceChildren(t);
}

async function save() {
    const name = document.getElementById('name').value;
    await call('PUT', '/FormDesign', { name: name, objectid: document.getElementById('objectid').value,
        data: { name: name, design: formEditor.getDesign() } });
    showDesigns();
}

ready.then(() => {
    document.getElementById('addField').onclick = () => formEditor.add(document.getElementById('field').value);
    document.getElementById('removeField').onclick = () => formEditor.remove();
    document.getElementById('upField').onclick = () => formEditor.up();
    document.getElementById('downField').onclick = () => formEditor.down();
    document.getElementById('save').onclick = save;
    document.getElementById('new').onclick = () => {
        document.getElementById('name').value = '';
        document.getElementById('objectid').value = '';
        formEditor.setDesign('');
    };
    showDesigns();
});
